package fi.dormeza.musa.utils;

import android.content.Context;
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
}
