/*
 * A plain Button with no listener of its own; tap and drag handling is left to IncallUiService,
 * which switches the popup layout or moves the popup.
 */
package fi.dormeza.musa.incallui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * In-call popup button that switches to the next popup layout when tapped and moves the popup
 * when dragged. IncallUiService handles its touches.
 */
public class IncallPopupLayoutToggleButton extends Button {

	/**
	 * Constructor used by the layout inflater.
	 * 
	 * @param context Context
	 * @param attrs Attributes
	 */
	public IncallPopupLayoutToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
