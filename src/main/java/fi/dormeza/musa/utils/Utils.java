package fi.dormeza.musa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.Log;

/**
 * Utilities
 */
public class Utils {

	// Logger
	private static final String DTAG = "Utils";

	// How long the display stays lit
	private static final int ILLUMINATE_DISPLAY_MS = 5 * 1000;

	/**
	 * Turns the display on for a short while.
	 * 
	 * @param context Context
	 */
	@SuppressWarnings("deprecation")
	public static void illuminateDisplay(Context context) {
		Log.d(DTAG, "illuminateDisplay");
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, DTAG);
		wakeLock.acquire(ILLUMINATE_DISPLAY_MS);
	}

	/**
	 * Locks the activity to its current screen orientation.
	 * 
	 * @param activity Activity
	 */
	public static void lockScreenOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Reports a screen view; analytics is not part of this build, so the view is only logged.
	 * 
	 * @param context Context
	 * @param screen Screen name
	 */
	public static void sendScreenToTracker(Context context, String screen) {
		Log.d(DTAG, "sendScreenToTracker: " + screen);
	}
}
