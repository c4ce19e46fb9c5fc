package fenralix.actions;

import fenralix.AVRExecuter;
import fenralix.preferences.FenralixPreferences;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.progress.UIJob;

/*
 * 
 * Holds 'Download to Hardware' action from Download button.
 *
 * 
 */
public class AvrDL implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;

	public static final String P_FENRALIX_PATH = "fenralixPath";
	public static final String P_FLASH_FILE = "flashFilePref";
	public static final String P_EEPROM_FILE = "eepromFilePref";
	public static final String P_HW_TYPE = "dlHardwarePref";
	public static final String P_PORT_NAME = "portPref";
	public static final String P_MCU_TYPE = "mcuPref";
	public static final String P_FILE_FORMAT = "fileFormatPref";
	public static final String P_FUSE_SAFEMODE = "fuseSafeMode";
	public static final String P_OTHER = "otherSwitches";
	public static final String P_CONFIRMATION = "confirmationDialog";
	public static final String P_DO_NOT_VERIFY = "doNotVerify";
	public static final String P_VERBOSITY = "verbosity";
	public static final String P_PORT_FREETEXT_NAME = "portFreetextPref";

	/**
	 * The constructor.
	 */
	public AvrDL() {
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// A UIJob runs on the UI thread, so it can open dialogs directly; run() returns as soon as
		// the job is scheduled.
		UIJob bgJob = new UIJob("FENRALIX Downloader Plugin"){
			public IStatus runInUIThread(IProgressMonitor monitor){
		monitor.beginTask("Download To Device", 100);
		String buildConfiguration = null;
		FenralixPreferences avrpref = new FenralixPreferences();
		IPreferenceStore store = avrpref.getPreferenceStore();

		IResource selectedResource = DebugUITools.getSelectedResource();
		if (selectedResource == null) {
			MessageDialog.openError(window.getShell(), "Error",
					"Could not find binary for download.\nPlease select a build configuration! ");
			monitor.done();
			return Status.OK_STATUS;
		}

		IResource currProj = selectedResource.getProject();
		// Projects without managed build info are refused before any path is built.
		if (currProj == null || ManagedBuildManager.getBuildInfo(currProj) == null) {
			MessageDialog.openError(window.getShell(), "Error",
					"Please select a project containing an AVR binary!");
			monitor.done();
			return Status.OK_STATUS;
		}

		// Example: a project at /ws/avr with configuration Release gives /ws/avr/Release/, to
		// which the flash and eeprom file names are appended.
		IPath projPath = currProj.getLocation();
		projPath = projPath.addTrailingSeparator();
		projPath = projPath.append(ManagedBuildManager.getBuildInfo(currProj)
				.getConfigurationName());
		projPath = projPath.addTrailingSeparator();
		String buildPath = projPath.toOSString();
		
		try{
			buildConfiguration = ManagedBuildManager.getBuildInfo(currProj).getConfigurationName();
		}catch (Exception e){
			
		}
		
		// File paths are quoted only on Windows.
		String quote = "";
		String OsName = System.getProperty("os.name");
		if ((OsName.toLowerCase()).contains("windows")) {
			quote = "\"";
		}
		
		String avrcommand = store.getString(P_FENRALIX_PATH);

		// -u is added unless fuse safe mode is on.
		if (store.getBoolean(P_FUSE_SAFEMODE) != true)
			avrcommand += " -u";

		if (!store.getString(P_HW_TYPE).equals("none")) {
			avrcommand += " -c " + store.getString(P_HW_TYPE);
		}

		int num = 0;

		String verbosityNum = store.getString(P_VERBOSITY);
		if (verbosityNum != null)
			num = Integer.parseInt(verbosityNum);

		// Adds one -v per verbosity level; for example, 2 gives two.
		for (int i = 0; i < num; i++) {
			avrcommand += " -v ";
		}

		if (store.getBoolean(P_DO_NOT_VERIFY)) {
			avrcommand += " -V ";
		}

		avrcommand += " -P ";
		// "other" means the port comes from the free-text field.
		avrcommand += store.getString(P_PORT_NAME).equals("other") ? store
				.getString(P_PORT_FREETEXT_NAME) : store.getString(P_PORT_NAME);
		if (!store.getString(P_MCU_TYPE).equals("none")) {
			avrcommand += " -p " + store.getString(P_MCU_TYPE);
		}
		
		// Example tail: " -U flash:w:/ws/avr/Release/flash.hex:ihex -U eeprom:w:...", where the
		// extra switches come before the -U options.
		avrcommand += " " + store.getString(P_OTHER) + " -U "
				+ "flash:w:" + quote + buildPath + store.getString(P_FLASH_FILE) + quote
				+ ":" + store.getString(P_FILE_FORMAT) + 
			" -U " + "eeprom:w:" + quote + buildPath + store.getString(P_EEPROM_FILE) + quote
				+ ":" + store.getString(P_FILE_FORMAT);
		
		StringBuffer message = new StringBuffer();
		if (buildConfiguration != null){
			message.append("\nBuild Configuration: >> " + buildConfiguration + " <<\n\n");
		}
		message.append("Ensure programmer is plugged in and target has power.\nReady?");
		boolean ready = true;
		// Without the confirmation preference, the download starts at once.
		if (store.getBoolean(P_CONFIRMATION))
			ready = MessageDialog.openConfirm(window.getShell(),
				"FENRALIX Downloader Plugin", 
				message.toString());

		if (ready) {
			try {
				AVRExecuter exec = new AVRExecuter(avrcommand);
				ProgressMonitorDialog dlg = new ProgressMonitorDialog(window
						.getShell());
				// Forked and cancelable: exec runs off the UI thread while the dialog keeps the UI
				// responsive; run returns after exec finishes.
				dlg.run(true, true, exec);
				int result = exec.getResult();
				// UNDEFINED has no case here, so no dialog is shown.
				switch (result) {
				case AVRExecuter.WRONG_COM_PORT: {
					MessageDialog.openError(window.getShell(), "Error",
							"The COM-Port is not valid, please reconfigure!");
					break;
				}

				case AVRExecuter.TIMEOUT: {
					MessageDialog
							.openError(
									window.getShell(),
									"Timeout",
									"Download timed out! Is your AVR Device connected and in BootLoader mode?");
					break;
				}

				case AVRExecuter.SUCCESS: {
					MessageDialog.openInformation(window.getShell(),
							"Successful", "The Download to AVR was successful");
					break;
				}

				case AVRExecuter.PROCESS_ERROR: {
					MessageDialog.openError(window.getShell(), "Error",
							"Could not run FENRALIX, please check the executable!");
					break;
				}

				}

			} catch (Throwable t) {
				t.printStackTrace();
				MessageDialog.openError(window.getShell(), "Error",
						"The Download to AVR failed: " + t);
			}
		}
		// The job always reports OK; outcomes reach the user only through the dialogs.
		return Status.OK_STATUS;
			}
		};
		bgJob.setPriority(Job.SHORT);
		bgJob.schedule();

	}

	/**
	 * Selection in the workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen after 
	 * the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * We will cache window object in order to
	 * be able to provide parent shell for the message dialog.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		// The cached window supplies the parent shell for every dialog opened in run().
		this.window = window;
	}
}
