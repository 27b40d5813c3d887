/*
 * Stand-in for the MNS push library (com.neusoft.mnslib), written for this project from its
 * callers. Built-in notifications are JSON objects holding "title" and "text"; any other payload
 * is the application's own.
 */
package com.neusoft.mnslib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the MNS library.
 */
public class MNSNotifier {

	private static final int NOTIFICATION_ID = 0x4d4e53;

	private static Context mContext = null;

	/**
	 * Initializes the library.
	 * 
	 * @param context Application context
	 */
	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the context given to init, for the library's own classes.
	 * 
	 * @return Context
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Returns the shared preferences of the library.
	 * 
	 * @return SharedPreferences
	 */
	public static SharedPreferences getMNSSharedPreferences() {
		return mContext.getSharedPreferences("mns", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the built-in notification of a payload, or null when the payload is not in the
	 * library's own form.
	 * 
	 * @param payload Push message payload
	 * @param context Context
	 * @return Notification or null
	 */
	public static MNSNotificationIntent getBuiltinNotificationIntent(String payload, Context context) {
		if (payload == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(payload);
			if (json.has("title") && json.has("text")) {
				return new MNSNotificationIntent(json.getString("title"), json.getString("text"));
			}
		} catch (JSONException e) {
			// Not JSON: the application's own payload
		}
		return null;
	}

	/**
	 * Posts a built-in notification, ringing and vibrating as the library's settings say
	 * unless silent.
	 * 
	 * @param notification Notification
	 * @param context Context
	 * @param silent No sound or vibration when true
	 */
	@SuppressWarnings("deprecation")
	public static void launchNotification(MNSNotificationIntent notification, Context context, boolean silent) {
		SharedPreferences prefs = getMNSSharedPreferences();
		int defaults = 0;
		if (!silent && prefs.getBoolean("mns.sound", true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (!silent && prefs.getBoolean("mns.vibrate", true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification n = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(notification.mTitle)
				.setContentText(notification.mText)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, n);
	}
}
