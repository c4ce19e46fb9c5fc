/*
 * Opens the FENRALIX preference page through the workbench preference dialog and checks the values
 * it shows after a reset to defaults. It then picks the free-text port option, edits fields,
 * presses Apply and Close and checks the stored values. Widgets are found by walking the control
 * tree depth-first, so the checks depend on the order of widgets on the page.
 */
package fenralix.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import fenralix.FenralixPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/*
 * 
 * The FENRALIX page as Window > Preferences opens it.
 *
 * 
 */
public class FenralixPreferencesTest {

	@Test
	public void pageShowsDefaultsAndStoresChanges() {
		IPreferenceStore store = FenralixPlugin.getDefault().getPreferenceStore();
		// Resets the keys AvrDLTest overwrites so the page shows defaults whatever ran before.
		for (String name : new String[] { FenralixPreferences.P_FENRALIX_PATH, FenralixPreferences.P_PORT_NAME,
				FenralixPreferences.P_PORT_FREETEXT_NAME, FenralixPreferences.P_OTHER })
			store.setToDefault(name);
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"fenralix.preferences.FenralixPreferences", null, null);
		// Non-blocking, so open returns and the test can work the page while the dialog stays up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		FenralixPreferences page = (FenralixPreferences) dialog.getSelectedPage();
		// Parent comes before its children, and children follow getChildren order.
		List<Control> controls = controls(page.getControl());
		List<String> shown = new ArrayList<>();
		for (Control control : controls)
			if (control instanceof Text || control instanceof Combo)
				shown.add(control instanceof Text ? ((Text) control).getText() : ((Combo) control).getText());
		assertEquals(List.of("fenralix.exe", "flash.hex", "eeprom.hex", "stk500v2", "COM 1", "", "ATMega128", ""), shown);

		List<Control> texts = controls.stream().filter(c -> c instanceof Text).toList();
		// The fourth Text is the free-text port field, which stays disabled until its combo option
		// is picked.
		Text freetext = (Text) texts.get(3);
		assertFalse(freetext.isEnabled());
		for (Control control : controls)
			if (control instanceof Combo && ((Combo) control).indexOf("specified in freetext field") == 0) {
				((Combo) control).select(0);
				control.notifyListeners(SWT.Selection, null);
			}
		assertTrue(freetext.isEnabled());
		freetext.setText("/dev/ttyACM0");
		// the programmer need not exist as a file
		((Text) texts.get(0)).setText("/no/such/fenralix");
		// The nonexistent path still leaves the page valid, which FileFieldEditorMightNotExist
		// allows by always passing its state check.
		assertTrue(page.isValid());

		// Firing the button's Selection listeners performs Apply and Close, which writes the page
		// into the store checked below.
		for (Control control : controls(dialog.getShell()))
			if (control instanceof Button && ((Button) control).getText().equals("Apply and Close"))
				control.notifyListeners(SWT.Selection, null);
		assertEquals("other", store.getString(FenralixPreferences.P_PORT_NAME));
		assertEquals("/dev/ttyACM0", store.getString(FenralixPreferences.P_PORT_FREETEXT_NAME));
		assertEquals("/no/such/fenralix", store.getString(FenralixPreferences.P_FENRALIX_PATH));
	}

	private static List<Control> controls(Control control) {
		// Collects the control and, recursively, all its descendants in pre-order.
		List<Control> all = new ArrayList<>(List.of(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				all.addAll(controls(child));
		return all;
	}
}
