package org.eclipse.cdt.managedbuilder.core;

/*
 * Stand-in for CDT's build information of a project: only the member FenraLix calls.
 */
public interface IManagedBuildInfo {

	String getConfigurationName();
}
