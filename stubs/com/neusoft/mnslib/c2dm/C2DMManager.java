/*
 * Stand-in for the MNS push library's C2DM manager and for its push server, written for this
 * project from its callers. Enabling receiving registers the user name stored as "mns.username";
 * the server answers com.neusoft.mns.REGISTRATION_COMPLETE to the notification receiver class.
 */
package com.neusoft.mnslib.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.neusoft.mnslib.MNSNotifier;

import java.util.UUID;

/**
 * Registration for push messages.
 */
public class C2DMManager {

	private static final String KEY_ENABLED = "mns.enabled";

	private static final C2DMManager mShared = new C2DMManager();

	private Class<?> mReceiverClass = null;

	/**
	 * Returns the shared manager.
	 * 
	 * @return Manager
	 */
	public static C2DMManager shared() {
		return mShared;
	}

	/**
	 * Sets the broadcast receiver class that gets the library's intents.
	 * 
	 * @param receiverClass Receiver class
	 */
	public void setNotificationReceiver(Class<?> receiverClass) {
		mReceiverClass = receiverClass;
	}

	/**
	 * Returns true when receiving is enabled.
	 * 
	 * @return Boolean
	 */
	public static boolean isEnabled() {
		return MNSNotifier.getMNSSharedPreferences().getBoolean(KEY_ENABLED, false);
	}

	/**
	 * Enables receiving: registers the stored user name with the push server.
	 */
	public static void enableReceiving() {
		SharedPreferences prefs = MNSNotifier.getMNSSharedPreferences();
		prefs.edit().putBoolean(KEY_ENABLED, true).commit();
		String userName = prefs.getString("mns.username", "");
		Intent intent = new Intent("com.neusoft.mns.REGISTRATION_COMPLETE");
		intent.putExtra("com.neusoft.mns.REGISTRATION_ID", UUID.nameUUIDFromBytes(userName.getBytes()).toString());
		intent.putExtra("com.neusoft.mns.REGISTRATION_VALID", true);
		mShared.deliver(intent);
	}

	/**
	 * Disables receiving.
	 */
	public static void disableReceiving() {
		MNSNotifier.getMNSSharedPreferences().edit().putBoolean(KEY_ENABLED, false).commit();
	}

	private void deliver(Intent intent) {
		Context context = MNSNotifier.getContext();
		if (mReceiverClass != null) {
			intent.setClass(context, mReceiverClass);
			context.sendBroadcast(intent);
		}
	}
}
