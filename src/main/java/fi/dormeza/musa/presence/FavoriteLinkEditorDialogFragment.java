/*
 * Shows a dialog for editing a favorite link, with a caption field that stays hidden and a link
 * field that gets focus and the soft keyboard on resume. Callers configure it through the chained
 * setters before showing it. The entered values are returned through OnActionListener: onAccepted
 * from the positive button, and onDialogCanceled from either the negative button or a cancel. The
 * getters read the live editors once the dialog exists and otherwise fall back to the stored
 * fields.
 */
package fi.dormeza.musa.presence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.SiltaDialogFragment;

public class FavoriteLinkEditorDialogFragment extends SiltaDialogFragment {

	/**
	 * Callback for the outcome; any given dismissal calls exactly one of these.
	 */
	public static interface OnActionListener {
		public void onAccepted(String caption, String link);
		public void onDialogCanceled();
	}
	
	private EditText mCaptionEditor = null;
	private EditText mLinkEditor = null;
	/**
	 * Seed values copied into the editors in onCreateDialog; the setters keep these non-null.
	 */
	private String mCaption			= "";
	private String mLink			= "";
	private OnActionListener mActionListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setPositiveButton(getActivity().getString(R.string.label_done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog is dismissed before the listener runs, but the values are
						// still read from the editor views, which hold their text after dismissal.
						dialog.dismiss();
						if (mActionListener != null) {
							mActionListener.onAccepted(getLinkCaption(), getLink());
						}
					}
			})
			.setNegativeButton(getActivity().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (mActionListener != null) {
							mActionListener.onDialogCanceled();
						}
					}
			});
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Dialog);
		LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
		View layout = localInflater.inflate(R.layout.favorite_link_dialog_fragment, null);
		mCaptionEditor = (EditText)layout.findViewById(R.id.captionEditor);
		mLinkEditor = (EditText)layout.findViewById(R.id.linkEditor);
		mCaptionEditor.setText(mCaption);
		// The caption editor is filled but hidden, so onAccepted reports whatever caption was set
		// beforehand, or "" if none was.
		mCaptionEditor.setVisibility(View.GONE);
		mLinkEditor.setText(mLink);
		// The Done button is enabled only while the link is non-empty. Returning false lets the
		// editor's default action proceed as well.
		mLinkEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				final AlertDialog dialog = (AlertDialog)getDialog();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mLinkEditor.getText().length() > 0);
				
				return false;
		    }
		});
		builder.setView(layout);
			
		final Dialog dialog = builder.create();
        // Touching outside the dialog does not cancel it; a back press still reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showSoftKeyboard(mLinkEditor, TextSelectionType.AlignCursorAtEnd);
	}
	
	@Override
	public void onCancel( DialogInterface dialog) {
		super.onCancel(dialog);
		if (mActionListener != null) {
			// A cancel notifies the listener the same way as the negative button does.
			mActionListener.onDialogCanceled();
		}
	}

	public FavoriteLinkEditorDialogFragment setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
		return this;
		
	}
	public String getLinkCaption() {
		return (mCaptionEditor != null ? mCaptionEditor.getText().toString() : mCaption);
	}

	public FavoriteLinkEditorDialogFragment setLinkCaption(String caption) {
		mCaption = caption;
		// The field is normalized to "" for a null argument, but the editor is given the argument
		// as passed.
		if (mCaption == null) mCaption = "";
		if (mCaptionEditor != null) mCaptionEditor.setText(caption);
		return this;
	}

	public String getLink() {
		return (mLinkEditor != null ? mLinkEditor.getText().toString() : mLink);
	}

	public FavoriteLinkEditorDialogFragment setLink(String link) {
		mLink = link;
		if (mLink == null) mLink = "";
		if (mLinkEditor != null) mLinkEditor.setText(link);
		return this;
	}

}
