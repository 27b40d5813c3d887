/*
 * A popup Button that forwards its clicks to IncallUiService. It must be inflated with that
 * service as its context, because the listener casts getContext() to IncallUiService on every
 * click.
 */
package fi.dormeza.musa.incallui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * In-call popup button for chat. A click is handed to the IncallUiService that inflated it.
 */
public class IncallChatButton extends Button {

	/**
	 * Constructor used by the layout inflater.
	 * 
	 * @param context The IncallUiService that inflates the popup
	 * @param attrs Attributes
	 */
	public IncallChatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((IncallUiService) getContext()).onIncallChatButtonClick(v);
			}
		});
	}

	/**
	 * Returns the class name by which the service finds these buttons.
	 * 
	 * @return Class name
	 */
	public static String getClassName() {
		// The fully qualified name, e.g. fi.dormeza.musa.incallui.IncallChatButton.
		return IncallChatButton.class.getName();
	}
}
