package org.eclipse.cdt.managedbuilder.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IResource;

/*
 * Stand-in for CDT's ManagedBuildManager (CDT is not served): the build
 * configuration is the name of the first <configuration> in the project's
 * .cproject file; a project without one has no build info.
 */
public class ManagedBuildManager {

	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		File cproject = resource.getProject().getLocation().append(".cproject").toFile();
		if (!cproject.isFile())
			return null;
		try {
			String name = ((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(cproject).getElementsByTagName("configuration").item(0)).getAttribute("name");
			return () -> name;
		} catch (Exception e) {
			return null;
		}
	}
}
