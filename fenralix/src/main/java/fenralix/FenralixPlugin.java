package fenralix;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/*
 * 
 * The activator class, controls the plug-in life cycle.
 *
 * 
 */
public class FenralixPlugin extends AbstractUIPlugin {

	private static FenralixPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null before start and after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static FenralixPlugin getDefault() {
		return plugin;
	}
}
