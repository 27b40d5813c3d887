package fi.dormeza.musa.application;

import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base of the application's dialog fragments.
 */
public class SiltaDialogFragment extends SherlockDialogFragment {

	/**
	 * Where the cursor goes when the keyboard is shown.
	 */
	public static enum TextSelectionType {
		AlignCursorAtEnd
	}

	/**
	 * Focuses the editor, places its cursor and asks the soft keyboard to show with the dialog.
	 * 
	 * @param editor Editor
	 * @param selection Cursor placement
	 */
	public void showSoftKeyboard(EditText editor, TextSelectionType selection) {
		editor.requestFocus();
		if (selection == TextSelectionType.AlignCursorAtEnd) {
			editor.setSelection(editor.getText().length());
		}
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
