/*
 * Robolectric tests for FavoriteLinkEditorDialogFragment, which edits the link of a favourite
 * while its caption stays fixed. show() opens the fragment in a fresh activity, with caption
 * "Home", the given link and a listener. The listener records "caption link" on acceptance and
 * "cancel" otherwise. show() then idles the looper so the dialog exists before it reads the dialog
 * and its link editor. click() presses a dialog button and lets the result run.
 */
package fi.dormeza.musa.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fi.dormeza.musa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteLinkEditorDialogFragmentTest {

	private final List<String> mResults = new ArrayList<String>();
	private AlertDialog mDialog;
	private EditText mLinkEditor;

	private void show(String link) {
		// A new activity per call, so a test can show the dialog twice and get a separate dialog
		// each time.
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		FavoriteLinkEditorDialogFragment fragment = new FavoriteLinkEditorDialogFragment().setLinkCaption("Home")
				.setLink(link).setOnActionListener(new FavoriteLinkEditorDialogFragment.OnActionListener() {
					public void onAccepted(String caption, String link) { mResults.add(caption + " " + link); }
					public void onDialogCanceled() { mResults.add("cancel"); }
				});
		fragment.show(activity.getSupportFragmentManager(), "link");
		shadowOf(Looper.getMainLooper()).idle();
		mDialog = (AlertDialog) fragment.getDialog();
		mLinkEditor = (EditText) mDialog.findViewById(R.id.linkEditor);
	}

	private void click(int button) {
		mDialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void doneReportsCaptionAndEditedLink() {
		show("http://musa.example/a");
		assertEquals("http://musa.example/a", mLinkEditor.getText().toString());
		// The cursor sits collapsed at the end of the link; 21 is the length of the shown link.
		assertEquals(21, mLinkEditor.getSelectionStart());
		assertEquals(21, mLinkEditor.getSelectionEnd());
		assertTrue(mLinkEditor.isFocused());
		// Masks the soft input mode with the state mask, so only the keyboard-state part is
		// compared, and the keyboard must be forced visible.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
				mDialog.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
		// The caption editor is hidden, so only the link can be edited.
		assertEquals(View.GONE, mDialog.findViewById(R.id.captionEditor).getVisibility());
		mLinkEditor.setText("http://musa.example/b");
		click(AlertDialog.BUTTON_POSITIVE);
		// Done reports the unchanged caption with the edited link, then dismisses the dialog.
		assertEquals(Arrays.asList("Home http://musa.example/b"), mResults);
		assertFalse(mDialog.isShowing());
	}

	@Test
	public void cancelAndBackReportCancel() {
		show("http://musa.example/a");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(mDialog.isShowing());
		show("http://musa.example/a");
		// The back key reports a cancel just as the negative button does, giving two entries in
		// total.
		mDialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("cancel", "cancel"), mResults);
	}

	@Test
	public void editorActionOnEmptyLinkDisablesDone() {
		show("");
		// Done starts enabled even for an empty link.
		assertTrue(mDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The editor action on an empty link disables Done. After text is entered, the next editor
		// action enables it again, so the button state follows editor actions.
		mLinkEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(mDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		mLinkEditor.setText("x");
		mLinkEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(mDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}
}
