/*
 * Gathers static helpers for the screens. Layout choices come from resources and display metrics,
 * and the activation flag comes from RcsSettings. The helpers also give fixed contact data, a
 * timed screen wake lock, orientation locking and analytics calls that only log.
 */
package fi.dormeza.musa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.Log;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;

/**
 * Utilities
 */
public class Utils {

	// Logger
	private static final String DTAG = "Utils";

	// How long the display stays lit
	private static final int ILLUMINATE_DISPLAY_MS = 5 * 1000;

	// Narrowest list width, in dp, that shows contact avatars
	private static final int MIN_AVATAR_LIST_WIDTH_DP = 320;

	// Address book entry of the COUPIES service
	private static final String COUPIES_NUMBER = "+491700000000";

	private static final String COUPIES_NAME = "COUPIES";

	/**
	 * Returns true when the screen is large enough for the dual pane layout.
	 * 
	 * @param context Context
	 * @return Boolean
	 */
	public static boolean isDualPaneLayoutSupported(Context context) {
		// The boolean comes from resources, so its value follows the configuration qualifiers of
		// the device.
		return context.getResources().getBoolean(R.bool.dual_pane);
	}

	/**
	 * Returns the width of the right pane in the dual pane layout, where the panes share the
	 * screen width equally.
	 * 
	 * @param context Context
	 * @return Width in pixels
	 */
	public static int getRightDualLayoutPaneWidth(Context context) {
		// Integer division rounds down: a 1024 px wide screen gives 512, and a 1023 px one gives
		// 511.
		return context.getResources().getDisplayMetrics().widthPixels / 2;
	}

	/**
	 * Returns true when a list of the given width has room for contact avatars.
	 * 
	 * @param width Width in pixels
	 * @param context Context
	 * @return Boolean
	 */
	public static boolean isEnoughSpaceForAvatars(int width, Context context) {
		// The dp minimum is turned into pixels on each call. At density 1.5 it is 480 px, so a
		// list 479 px wide shows no avatars.
		return width >= MIN_AVATAR_LIST_WIDTH_DP * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns true when the RCS client is activated.
	 * 
	 * @param context Context
	 * @return Boolean
	 */
	public static boolean isRcsClientActivated(Context context) {
		// Read from the shared RcsSettings instance on every call, so a change in the settings
		// takes effect at once.
		return RcsSettings.getInstance().isServiceActivated();
	}

	/**
	 * Returns the phone number of the COUPIES contact.
	 * 
	 * @return Number
	 */
	public static String getCoupiesNumber() {
		return COUPIES_NUMBER;
	}

	/**
	 * Returns the display name of the COUPIES contact.
	 * 
	 * @return Name
	 */
	public static String getCoupiesName() {
		return COUPIES_NAME;
	}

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
		// The timeout form releases the lock by itself after 5 s, so no reference is kept to
		// release it. ACQUIRE_CAUSES_WAKEUP turns a dark screen on rather than only keeping a lit
		// one lit.
		wakeLock.acquire(ILLUMINATE_DISPLAY_MS);
	}

	// Analytics event categories
	public static final String EVENT_GATEGORY_VIDEO_SHARE = "VideoShare";

	/**
	 * Passed as the category argument of sendEventToTracker.
	 */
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
		// Only writes the category and action to the Android log; nothing is sent anywhere.
		Log.d(DTAG, "sendEventToTracker - category: " + category + ", action: " + action);
	}

	/**
	 * Locks the activity to its current screen orientation.
	 * 
	 * @param activity Activity
	 */
	public static void lockScreenOrientation(Activity activity) {
		// Any orientation other than landscape, square and undefined included, locks to portrait.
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
		// Only the screen name is logged.
		Log.d(DTAG, "sendScreenToTracker: " + screen);
	}
}
