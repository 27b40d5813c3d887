/*
 * Glue between the app and the MNS push library. It keeps one boolean in the app's private
 * "mns_client" preferences recording whether a valid registration has finished. It translates the
 * library's registration broadcast into an MnsApi.REGISTRATION_COMPLETE intent carrying the same
 * four values under MnsApi's extra keys. It also copies the phone's ringer mode into the library's
 * own shared preferences as sound and vibrate flags.
 */
package fi.dormeza.musa.mns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;

/**
 * MNS utilities
 */
public class MnsUtils {

	// Logger
	private static final String DTAG = "MnsUtils";

	// Shared preferences of the MNS client
	private static final String PREFS_NAME = "mns_client";

	private static final String KEY_FIRST_REGISTRATION_COMPLETED = "FirstServiceRegistrationCompleted";

	/**
	 * Returns true once a valid push registration has been completed.
	 * 
	 * @param context Context
	 * @return Boolean
	 */
	public static boolean isFirstServiceRegistrationCompleted(Context context) {
		// False until set, e.g. on a fresh install or after the preferences are cleared.
		return getPreferences(context).getBoolean(KEY_FIRST_REGISTRATION_COMPLETED, false);
	}

	/**
	 * Stores whether a valid push registration has been completed.
	 * 
	 * @param context Context
	 * @param completed Boolean
	 */
	public static void setIsFirstServiceRegistrationCompleted(Context context, boolean completed) {
		Log.d(DTAG, "setIsFirstServiceRegistrationCompleted: " + completed);
		// commit writes synchronously, so the value is stored by the time this returns.
		getPreferences(context).edit().putBoolean(KEY_FIRST_REGISTRATION_COMPLETED, completed).commit();
	}

	/**
	 * Converts a registration intent of the MNS library to MnsApi.REGISTRATION_COMPLETE.
	 * 
	 * @param intent Intent from the MNS library
	 * @return Intent to broadcast
	 */
	public static Intent convertRegistrationIntent(Intent intent) {
		Intent result = new Intent(MnsApi.REGISTRATION_COMPLETE);
		// A missing string extra becomes null and a missing boolean becomes false in the result.
		result.putExtra(MnsApi.EXTRA_REGISTRATION_ID, intent.getStringExtra("com.neusoft.mns.REGISTRATION_ID"));
		result.putExtra(MnsApi.EXTRA_REGISTRATION_ERROR, intent.getStringExtra("com.neusoft.mns.REGISTRATION_ERROR"));
		result.putExtra(MnsApi.EXTRA_REGISTRATION_RETRYING,
				intent.getBooleanExtra("com.neusoft.mns.REGISTRATION_RETRYING", false));
		result.putExtra(MnsApi.EXTRA_REGISTRATION_VALID,
				intent.getBooleanExtra("com.neusoft.mns.REGISTRATION_VALID", false));
		return result;
	}

	/**
	 * Tells the MNS library whether notifications ring and vibrate, following the ringer mode.
	 * 
	 * @param context Context
	 */
	public static void configureSoundAndVibrateSettings(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		Log.d(DTAG, "configureSoundAndVibrateSettings - RINGER MODE: " + ringerMode);
		// Normal mode gives sound and vibrate, vibrate mode gives vibrate only, and silent gives
		// neither.
		MNSNotifier.getMNSSharedPreferences().edit()
				.putBoolean("mns.sound", ringerMode == AudioManager.RINGER_MODE_NORMAL)
				.putBoolean("mns.vibrate", ringerMode != AudioManager.RINGER_MODE_SILENT)
				.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
