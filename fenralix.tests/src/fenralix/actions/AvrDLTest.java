/*
 * Tests that drive the AvrDL action inside a running workbench: each test sets preferences,
 * selects a resource in the Project Explorer, runs the action and reads the title and text of the
 * message dialog it ends in. setUp builds the "avr" project with a .cproject naming a Release
 * configuration and two hex files under Release. It then resets the shared preference store to a
 * working baseline and removes all consoles. The download helper, waitUntil and the dialog poll
 * all spin the SWT event loop on the test thread, so the action's dialogs and console output are
 * processed while the test waits.
 */
package fenralix.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import fenralix.preferences.FenralixPreferences;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Before;
import org.junit.Test;

/*
 * 
 * The start and the 'Download to Hardware' action, run through the plug-in
 * with stubs/fenralix as the programmer.
 *
 * 
 */
public class AvrDLTest {
	/**
	 * Taken when the test instance is built, so a workbench window must already be active.
	 */
	private IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	/**
	 * The tests change the action's outcome only through this store, so it must be the one AvrDL
	 * reads its settings from.
	 */
	private IPreferenceStore store = new FenralixPreferences().getPreferenceStore();
	/**
	 * The "avr" project outlives each test; setUp fills it only when it does not yet exist.
	 */
	private IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("avr");

	@Before
	public void setUp() throws Exception {
		// Files are written only on first creation, so editing the contents below has no effect on
		// a workspace that already holds the project.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			// ManagedBuildManager.getBuildInfo takes the name of the first configuration element,
			// so this project yields "Release".
			create(".cproject", "<cproject><configuration name=\"Release\"/></cproject>");
			project.getFolder("Release").create(true, true, null);
			create("Release/flash.hex", ":100000000C9434000C943E000C943E000C943E0082\n:00000001FF\n");
			create("Release/eeprom.hex", ":0400000001020304F2\n:00000001FF\n");
		}
		// The relative path is resolved against the process working directory, then made
		// canonical.
		store.setValue(AvrDL.P_FENRALIX_PATH, new File("../stubs/fenralix").getCanonicalPath());
		// "other" is the value the preference page stores for the free-text choice, so the device
		// name comes from the next setting.
		store.setValue(AvrDL.P_PORT_NAME, "other");
		store.setValue(AvrDL.P_PORT_FREETEXT_NAME, "/dev/null");
		store.setValue(AvrDL.P_CONFIRMATION, false);
		// Reset here because wrongBaudTimesOutAndStopsProgrammer sets "-b 9600" and the store
		// keeps values between tests.
		store.setValue(AvrDL.P_OTHER, "");
		IConsoleManager consoles = ConsolePlugin.getDefault().getConsoleManager();
		// Clearing every console keeps text from earlier runs from satisfying assertConsoleShows.
		consoles.removeConsoles(consoles.getConsoles());
	}

	@Test
	public void menuActionAndPreferencePageAreRegistered() {
		IActionSetDescriptor actionSet = WorkbenchPlugin.getDefault().getActionSetRegistry().findActionSet("fenralix.actionSet");
		assertTrue(actionSet.isInitiallyVisible());
		IConfigurationElement action = actionSet.getConfigurationElement().getChildren("action")[0];
		assertEquals("Download to Hardware", action.getAttribute("label"));
		assertEquals(AvrDL.class.getName(), action.getAttribute("class"));
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager().find("fenralix.preferences.FenralixPreferences"));
	}

	@Test
	public void downloadWritesFlashAndEeprom() throws Exception {
		// download returns "title: message", so "Successful" is the dialog title.
		assertEquals("Successful: The Download to AVR was successful", download(project));
		assertConsoleShows("16 bytes of flash written");
		assertConsoleShows("4 bytes of eeprom written");
	}

	@Test
	public void missingPortGivesComPortError() throws Exception {
		store.setValue(AvrDL.P_PORT_FREETEXT_NAME, "/dev/no-such-port");
		assertEquals("Error: The COM-Port is not valid, please reconfigure!", download(project));
		assertConsoleShows("can't open device \"/dev/no-such-port\"");
	}

	@Test
	public void wrongBaudTimesOutAndStopsProgrammer() throws Exception {
		store.setValue(AvrDL.P_OTHER, "-b 9600");
		// Started before the download so the bound below covers the whole action, dialog included.
		long start = System.currentTimeMillis();
		assertEquals("Timeout: Download timed out! Is your AVR Device connected and in BootLoader mode?",
				download(project));
		// the stand-in retries for ten seconds unless it is stopped
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void nothingSelectedShowsError() throws Exception {
		// A null argument selects nothing in the explorer.
		assertEquals("Error: Could not find binary for download.\nPlease select a build configuration! ",
				download(null));
	}

	@Test
	public void projectWithoutBuildConfigurationShowsError() throws Exception {
		// This project has no .cproject, so ManagedBuildManager.getBuildInfo returns null for it.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		assertEquals("Error: Please select a project containing an AVR binary!", download(plain));
	}

	@Test
	public void programmerThatCannotRunGivesProcessError() throws Exception {
		store.setValue(AvrDL.P_FENRALIX_PATH, "/no/such/fenralix");
		assertEquals("Error: Could not run FENRALIX, please check the executable!", download(project));
	}

	/**
	 * Writes the given text into a new project file, replacing nothing; IFile.create fails if the
	 * file is already there.
	 */
	private void create(String path, String content) throws Exception {
		project.getFile(path).create(new ByteArrayInputStream(content.getBytes()), true, null);
	}

	/** Selects the resource in the Project Explorer, runs the action and closes the dialog it ends in. */
	private String download(IProject selected) throws Exception {
		// Opens or activates the Project Explorer and uses it as a selection target.
		ISetSelectionTarget explorer = (ISetSelectionTarget) window.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		// Selection reaches the debug UI through events, so the loop spins until the selected
		// resource it reports is the one passed in, up to 30 s.
		waitUntil(() -> DebugUITools.getSelectedResource() == selected);
		AvrDL action = new AvrDL();
		action.init(window);
		action.run(null);
		Display display = window.getShell().getDisplay();
		// A one-element array lets the anonymous Runnable hand its result back, since it can only
		// capture effectively final locals.
		String[] seen = new String[1];
		// Every 100 ms on the UI thread it looks for a visible shell holding a MessageDialog and
		// reschedules itself until one is found; the first such shell wins.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						// Gives strings such as "Error: Please select a project containing an AVR
						// binary!".
						seen[0] = shell.getText() + ": " + message((MessageDialog) shell.getData());
						((MessageDialog) shell.getData()).close();
						return;
					}
				display.timerExec(100, this);
			}
		});
		// If no dialog shows within 30 s, seen[0] stays null and the caller's assertEquals fails.
		waitUntil(() -> seen[0] != null);
		return seen[0];
	}

	private static String message(MessageDialog dialog) {
		try {
			// Reads the private message field through reflection; any reflective failure becomes
			// an IllegalStateException.
			Field message = IconAndMessageDialog.class.getDeclaredField("message");
			message.setAccessible(true);
			return (String) message.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the FenraLix console to show the text, which it writes after the dialog may open. */
	private void assertConsoleShows(String text) throws InterruptedException {
		// The wait ends early on success; the assertion then reports the whole console text on
		// failure.
		waitUntil(() -> console().contains(text));
		assertTrue(console(), console().contains(text));
	}

	/**
	 * Joins the documents of every console with that name; with none it returns an empty string.
	 */
	private static String console() {
		String text = "";
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (console.getName().equals("FenraLix console"))
				text += ((MessageConsole) console).getDocument().get();
		return text;
	}

	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		Display display = window.getShell().getDisplay();
		// After 30 s it returns without failing, leaving the callers' assertions to report the
		// problem.
		long end = System.currentTimeMillis() + 30000;
		// readAndDispatch runs one pending UI event; the thread sleeps 10 ms only when the queue
		// is empty.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}
}
