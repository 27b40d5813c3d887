/*
 * Dialog button listener tied to a SplashActivity. A click launches the stored intent through
 * startActivityFromIntent, which swallows launch failures, and then finishes the splash.
 */
package fi.dormeza.musa.application;

import android.content.DialogInterface;
import android.content.Intent;

class StartIntentAndFinishListener implements DialogInterface.OnClickListener {

	final SplashActivity activity;
	final Intent intent;

	StartIntentAndFinishListener(SplashActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityFromIntent(intent);
		activity.finish();
	}
}
