/*
 * Stand-in for the image share engine. Started with a contact, it shows which contact the share
 * was started with, and finishes.
 */
package fi.dormeza.musa.imageshare;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Image share initiation
 */
public class ImageShareInitiateActivity extends Activity {

	// Logger
	private static final String DTAG = "ImageShareInitiateActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String contact = getIntent().getStringExtra("contact");
		Log.d(DTAG, "onCreate - contact: " + contact);
		Toast.makeText(this, "Picture share with " + contact, Toast.LENGTH_LONG).show();
		finish();
	}
}
