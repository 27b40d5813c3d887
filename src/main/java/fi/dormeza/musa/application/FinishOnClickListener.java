/*
 * Dialog button listener that closes the given SplashActivity by calling finish on any click,
 * whichever button was pressed.
 */
package fi.dormeza.musa.application;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

	final SplashActivity activity;

	FinishOnClickListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
