package fi.dormeza.musa.mns;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;

import java.util.List;

/**
 * MNS API
 */
public class MnsApi {

	// Logger
	private static final String DTAG = "MnsApi";

	// Used broadcast actions
	public static final String REGISTRATION_COMPLETE = "fi.dormeza.musa.mns.REGISTRATION_COMPLETE"; // broadcast
	public static final String EXTRA_REGISTRATION_ID = "fi.dormeza.musa.mns.REGISTRATION_ID"; // broadcast
	public static final String EXTRA_REGISTRATION_ERROR = "fi.dormeza.musa.mns.EXTRA_REGISTRATION_ERROR"; // broadcast
	public static final String EXTRA_REGISTRATION_RETRYING = "fi.dormeza.musa.mns.EXTRA_REGISTRATION_RETRYING"; // broadcast
	public static final String EXTRA_REGISTRATION_VALID = "fi.dormeza.musa.mns.EXTRA_REGISTRATION_VALID"; // broadcast

	// Other intent actions
	static final String ACTION_INITIALIZE_SERVICE = "fi.dormeza.musa.mns.ACTION_INITIALIZE_SERVICE";
	static final String ACTION_ENABLE_RECEIVING = "fi.dormeza.musa.mns.ACTION_ENABLE_RECEIVING";
	static final String ACTION_DISABLE_RECEIVING = "fi.dormeza.musa.mns.ACTION_DISABLE_RECEIVING";

	/**
	 * Initializes MNS library and service.
	 * 
	 * @param appContext Context
	 */
	public static void initializePushNotifications(Application appContext) {
		Log.d(DTAG, "initializePushNotifications");
		// These calls act only in the process named after the package. Other processes of the app
		// return without effect.
		if (isCalledInClientProcess(appContext)) {
			MNSNotifier.init(appContext);
			Intent i = new Intent(appContext, MnsService.class);
			i.setAction(ACTION_INITIALIZE_SERVICE);
			appContext.startService(i);
		}
	}

	/**
	 * Enables receiving of push notifications from MNS.
	 * 
	 * @param context
	 */
	public static void enableReceivePushNotifications(Context context) {
		Log.d(DTAG, "enableReceivePushNotifications");
		if (isCalledInClientProcess(context)) {
			Intent i = new Intent(context, MnsService.class);
			i.setAction(ACTION_ENABLE_RECEIVING);
			context.startService(i);
		}
	}

	/**
	 * Disables receiving of push notifications from MNS.
	 * 
	 * @param context
	 */
	public static void disableReceivePushNotifications(Context context) {
		Log.d(DTAG, "disableReceivePushNotifications");
		if (isCalledInClientProcess(context)) {
			Intent i = new Intent(context, MnsService.class);
			i.setAction(ACTION_DISABLE_RECEIVING);
			context.startService(i);
		}
	}

	/**
	 * Returns true if api method is called in client process, otherwise returns false
	 * 
	 * @param context Context
	 * @return Boolean
	 */
	private static boolean isCalledInClientProcess(Context context) {
		String callingProcessName = getCallingProcessName(context);
		String clientProcessName = context.getPackageName();
		// If no running process matches this pid, the name is null and the check is false.
		boolean isInClientProcess = clientProcessName.equals(callingProcessName);
		Log.d(DTAG, "isCalledInClientProcess: " + isInClientProcess);
		return isInClientProcess;
	}

	/**
	 * Returns the name of the calling process.
	 * 
	 * @param context Context
	 * @return The name of the calling process
	 */
	private static String getCallingProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String callingProcess = null;
		List<ActivityManager.RunningAppProcessInfo> processesInfos = manager.getRunningAppProcesses();
		// PIDs are unique among running processes, so at most one entry matches.
		for (ActivityManager.RunningAppProcessInfo processInfo : processesInfos) {
			if (processInfo.pid == pid) {
				callingProcess = processInfo.processName;
			}
		}
		Log.d(DTAG, "getCallingProcessName: " + callingProcess);
		return callingProcess;
	}

}
