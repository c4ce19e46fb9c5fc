/*
 * Builds the workbench preference page for the programmer options, backed by the plugin's
 * preference store. The constructor binds the store and registers default values;
 * createFieldEditors then adds one field editor per key, and each editor loads and saves its own
 * value. The port is picked from a combo whose "other" entry turns on a free-text field.
 * propertyChange keeps that field's enabled state in step with the combo while the page is open.
 * The key constants name where each value is kept.
 */
package fenralix.preferences;

import fenralix.FenralixPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FenralixPreferences extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	/**
	 * Keys under which each value is kept in the preference store; renaming one leaves any value
	 * saved under the old key unread.
	 */
	public static final String P_FENRALIX_PATH = "fenralixPath";
	public static final String P_FLASH_FILE = "flashFilePref";
	public static final String P_EEPROM_FILE = "eepromFilePref";
	public static final String P_HW_TYPE = "dlHardwarePref";
	public static final String P_PORT_NAME = "portPref";
	public static final String P_PORT_FREETEXT_NAME = "portFreetextPref";
	public static final String P_MCU_TYPE = "mcuPref";
	public static final String P_FILE_FORMAT = "fileFormatPref";
	public static final String P_FUSE_SAFEMODE = "fuseSafeMode";
	public static final String P_OTHER = "otherSwitches";
	public static final String P_DO_NOT_VERIFY = "doNotVerify";
	public static final String P_VERBOSITY = "verbosity";
	public static final String P_CONFIRMATION = "confirmationDialog";

	/**
	 * Held as fields so propertyChange can recognise events from the port combo and toggle the
	 * free-text editor.
	 */
	FieldEditor portComboEditor = null;
	StringFieldEditor portStringEditor = null; 

	/**
	 * This contructor sets up the prefences page
	 */
	public FenralixPreferences() {
		// GRID lays each field editor out as a row in a shared column grid.
		super(GRID);

		// Must precede initializeDefaults, which writes its defaults through getPreferenceStore.
		setPreferenceStore(FenralixPlugin.getDefault().getPreferenceStore());
		setDescription("FENRALIX Programmer Options");

		// setDefault changes only the default layer, so running this on each page construction
		// keeps values the user has saved.
		initializeDefaults();
		
	}

	/**
	 * Each default matches a value offered by its editor, so the page opens with a valid choice
	 * selected: "stk500v2" and "m128" are combo entries, "com1" is COM 1 and "a" is Autodetect.
	 * The free-text port key has no default here.
	 */
	private void initializeDefaults(){
		IPreferenceStore store = getPreferenceStore();

		store.setDefault(P_FENRALIX_PATH, "fenralix.exe");
		store.setDefault(P_FLASH_FILE, "flash.hex");
		store.setDefault(P_EEPROM_FILE, "eeprom.hex");
		store.setDefault(P_CONFIRMATION, true);
		store.setDefault(P_HW_TYPE, "stk500v2");
		store.setDefault(P_MCU_TYPE, "m128");
		store.setDefault(P_FILE_FORMAT, "a");
		store.setDefault(P_OTHER, "");
		store.setDefault(P_PORT_NAME, "com1");
		store.setDefault(P_DO_NOT_VERIFY, true);
		
		store.setDefault(P_VERBOSITY, 2);
		store.setDefault(P_FUSE_SAFEMODE, true);
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	public void createFieldEditors() {
		
		// The text field for the FENRALIX exec pathname
		addField(new FileFieldEditorMightNotExist(P_FENRALIX_PATH,
				"Locate FENRALIX executeable:", getFieldEditorParent()));

		// The text field for the Filename to be Flashed to MPU.
		addField(new StringFieldEditor(P_FLASH_FILE,
				"Flash HEX Filename:", getFieldEditorParent()));

		// The text field for the filename to be Eepromed to MPU.
		addField(new StringFieldEditor(P_EEPROM_FILE,
				"EEPROM HEX Filename:", getFieldEditorParent()));

		// The check box for potentially dangerous fuse settings
		addField(new BooleanFieldEditor(P_FUSE_SAFEMODE,
				"Fuse Safe Mode Enabled", getFieldEditorParent()));

		addField(new BooleanFieldEditor(P_CONFIRMATION, 
				"Confirmation Before Download", getFieldEditorParent() ));
		
		// The list of Hardware types
		addField(new ComboFieldEditor(P_HW_TYPE,
				"Programmer HW Type:", new String[][] { { "abcmini", "abcmini" },
						{ "alf", "alf" }, { "avr109", "avr109" },
						{ "avr910", "avr910" }, { "avr911", "avr911" },
						{ "avrisp", "avrisp" },
						{ "avrispmkII", "avrispmkII" }, { "bascom", "bascom" },
						{ "bsd", "bsd" }, { "butterfly", "butterfly" },
						{ "dt006", "dt006" }, { "dragon_dw", "dragon_dw" },
						{ "dragon_hvsp", "dragon_hvsp" },
						{ "dragon_isp", "dragon_isp" },
						{ "dragon_jtag", "dragon_jtag" },
						{ "dragon_pp", "dragon_pp" },
						{ "frank-stk200", "frank-stk200" },
						{ "jtagmkI", "jtagmkI" }, { "jtagmkII", "jtagmkII" },
						{ "jtag2isp", "jtag2isp" }, { "jtag2dw", "jtag2dw" },
						{ "pavr", "pavr" }, { "picoweb", "picoweb" },
						{ "pony-stk200", "pony-stk200" }, { "sp12", "sp12" },
						{ "stk200", "stk200" }, { "stk500", "stk500" },
						{ "stk500v2", "stk500v2" }, { "none", "none" } },
						getFieldEditorParent()));

		// The programmer port
		portComboEditor = new ComboFieldEditor(P_PORT_NAME, "Programmer Port:",
				new String[][] { { "specified in freetext field", "other"}, { "COM 1", "com1" }, { "COM 2", "com2" }, { "COM 3", "com3" },
						{ "COM 4", "com4" }, { "COM 5", "com5" },
						{ "COM 6", "com6" }, { "COM 7", "com7" },
						{ "COM 8", "com8" }, { "COM 9", "com9" },
						{ "COM 10", "//./com10" },
						{ "COM 11", "//./com11" },
						{ "COM 12", "//./com12" },
						{ "COM 13", "//./com13" },
						{ "COM 14", "//./com14" },
						{ "COM 15", "//./com15" },
						{ "COM 16", "//./com16" },
						{ "/dev/ttyS0", "/dev/ttyS0" },
						{ "/dev/ttyS1", "/dev/ttyS1" },
						{ "/dev/ttyS2", "/dev/ttyS2" },
						{ "/dev/ttyS3", "/dev/ttyS3" },
						{ "/dev/ttyUSB0", "/dev/ttyUSB0" },
						{ "/dev/ttyUSB1", "/dev/ttyUSB1" },
						{ "/dev/ttyUSB2", "/dev/ttyUSB2" },
						{ "/dev/ttyUSB3", "/dev/ttyUSB3" }}, getFieldEditorParent());
		// Each entry is {label, stored value}; the first stores "other" to point to the free-text
		// field, and COM 10 to COM 16 store the "//./comN" form exactly as written.
		addField(portComboEditor);

		// Kept alongside the combo so a port outside the list can be typed in.
		portStringEditor = new StringFieldEditor(P_PORT_FREETEXT_NAME,
				"Programmer Port (freetext):", getFieldEditorParent());
		addField(portStringEditor);
		// Sets the initial enabled state from the saved port, since propertyChange only fires on
		// later changes: a saved "com3" leaves the field disabled, a saved "other" enables it.
		portStringEditor.setEnabled(getPreferenceStore().getString(P_PORT_NAME).contains("other"), getFieldEditorParent());
		
		// MCU Type
		addField(new ComboFieldEditor(P_MCU_TYPE, "Target MCU Type:",
				new String[][] { { "AT90S1200", "1200" },
						{ "AT90S2313", "2313" }, { "AT90S2333", "2333" },
						{ "AT90S2343", "2343" }, { "AT90S4414", "4414" },
						{ "AT90S4433", "4433" }, { "AT90S4434", "4434" },
						{ "AT90S8515", "8515" }, { "AT90S8535", "8535" },
						{ "AT90CAN128", "c128" }, { "AT90PWM2", "pwm2" },
						{ "AT90PWM3", "pwm3" }, { "ATTiny12", "t12" },
						{ "ATTiny13", "t13" }, { "ATTiny15", "t15" },
						{ "ATTiny2313", "t2313" }, { "ATTiny25", "t25" },
						{ "ATTiny26", "t26" }, { "ATTiny45", "t45" },
						{ "ATTiny85", "t85" }, { "ATMega8", "m8" },
						{ "ATMega88", "m88" }, { "ATMega8515", "m8515" },
						{ "ATMega8535", "m8535" }, { "ATMega103", "m103" },
						{ "ATMega16", "m16" }, { "ATMega161", "m161" },
						{ "ATMega162", "m162" }, { "ATMega163", "m163" },
						{ "ATMega164", "m164" }, { "ATMega169", "m169" },
						{ "ATMega32", "m32" }, { "ATMega324", "m324" },
						{ "ATMega329", "m329" }, { "ATMega3290", "m3290" },
						{ "ATMega48", "m48" }, { "ATMega64", "m64" },
						{ "ATMega640", "m640" }, { "ATMega644", "m644" },
						{ "ATMega649", "m649" }, { "ATMega6490", "m6490" },
						{ "ATMega128", "m128" }, { "ATMega1280", "m1280" },
						{ "ATMega1281", "m1281" }, { "ATMega2560", "m2560" },
						{ "ATMega2561", "m2561" }, {"none", "none"}}, getFieldEditorParent()));
		
		
		// File format of the input/output file
		addField(new RadioGroupFieldEditor(P_FILE_FORMAT, "Hex File Format:",
				4, new String[][] { { "IHEX", "i" }, { "SREC", "s" },
						{ "RAW", "r" }, { "Autodetect", "a" } }, getFieldEditorParent()));

		// Disable verification?
		addField(new BooleanFieldEditor(P_DO_NOT_VERIFY,
				"Do not verify after flashing", getFieldEditorParent()));

		// Verbosity Level
		addField(new RadioGroupFieldEditor(P_VERBOSITY, "Verbosity:", 4,
				new String[][] { { "Quiet", "0" }, { "Verbose", "1" },
						{ "More Verbose", "2" }, { "Even More Verbose", "3" } }, getFieldEditorParent()));

		// Other switches
		addField(new StringFieldEditor(P_OTHER,
				"Other Options:", getFieldEditorParent()));
	}
	/**
	 * Nothing to set up; the store is bound in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * The following methods is used to collect and handle
	 * information about changed properties
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Called first so the page keeps its own handling of field-editor events, such as validity
		// changes.
		super.propertyChange(event);
		// The combo reports the stored value, not the label: choosing "specified in freetext
		// field" gives "other" and enables the field, while any listed port disables it.
		if (event.getSource()==portComboEditor)
			portStringEditor.setEnabled(event.getNewValue().equals("other"), getFieldEditorParent());
	}
}
