/*
 * Builds the intent that starts an outgoing video share, carrying the contact and the file as
 * plain extras.
 */
package fi.dormeza.musa.ipcall;

import android.content.Intent;

/**
 * Intents for the sharing that goes with a call.
 */
public class IpCallIntentApi {

	/**
	 * Action of an outgoing video share
	 */
	public static final String ACTION_OUTGOING_VIDEO_SHARE = "fi.dormeza.musa.videoshare.OUTGOING_VIDEO_SHARE";

	/**
	 * Creates the intent that starts an outgoing video share with a contact.
	 * 
	 * @param contact Contact number
	 * @param file Video file to share, empty for the live camera
	 * @return Intent
	 */
	public static Intent createOutgoingVideoShareIntent(String contact, String file) {
		Intent intent = new Intent(ACTION_OUTGOING_VIDEO_SHARE);
		// The receiver reads the exact extra names "contact" and "file"; an empty file string
		// selects the live camera.
		intent.putExtra("contact", contact);
		intent.putExtra("file", file);
		return intent;
	}
}
