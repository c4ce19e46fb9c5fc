package fenralix.preferences;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A file field editor whose value need not exist as a file: a program name
 * found on the PATH, or a path still to be made.
 */
public class FileFieldEditorMightNotExist extends FileFieldEditor {

	public FileFieldEditorMightNotExist(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	/**
	 * Accepts any value, even an empty one, so the page stays valid for a program on the PATH or a
	 * missing file.
	 */
	protected boolean checkState() {
		clearErrorMessage();
		return true;
	}
}
