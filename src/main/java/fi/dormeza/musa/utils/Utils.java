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

	// Analytics event categories
	public static final String EVENT_GATEGORY_VIDEO_SHARE = "VideoShare";

	public static final String EVENT_GATEGORY_IMAGE_SHARE = "ImageShare";

	public static final String EVENT_GATEGORY_OPEN_CHAT = "OpenChat";

	public static final String EVENT_GATEGORY_START_LOCATION_SHARE = "StartLocationShare";

	/**
	 * Sends an event to the analytics tracker. Analytics is not part of this build: the event is
	 * logged.
	 * 
	 * @param context Context
	 * @param category Event category
	 * @param action Event action
	 */
	public static void sendEventToTracker(Context context, String category, String action) {
		Log.d(DTAG, "sendEventToTracker - category: " + category + ", action: " + action);
	}
}
