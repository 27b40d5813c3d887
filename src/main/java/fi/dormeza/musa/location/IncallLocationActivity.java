/*
 * Records in a static flag whether this activity exists, setting it in onCreate and clearing it in
 * onDestroy, so isActivityCreated can be polled from elsewhere without a reference to the
 * activity.
 */
package fi.dormeza.musa.location;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Location screen opened during a call. While it exists, the in-call popup stays hidden.
 */
public class IncallLocationActivity extends Activity {

	// Logger
	private static final String DTAG = "IncallLocationActivity";

	/**
	 * Stays true while the activity is stopped or in the background, since only onDestroy clears
	 * it.
	 */
	private static boolean mActivityCreated = false;

	/**
	 * Returns true from this activity's creation until its destruction.
	 * 
	 * @return Boolean
	 */
	public static boolean isActivityCreated() {
		return mActivityCreated;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DTAG, "onCreate");
		mActivityCreated = true;
	}

	@Override
	protected void onDestroy() {
		Log.d(DTAG, "onDestroy");
		mActivityCreated = false;
		super.onDestroy();
	}
}
