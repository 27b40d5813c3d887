/*
 * Static helpers that ask RcsCoreService whether it runs and that start it with an explicit
 * intent.
 */
package fi.dormeza.musa.service.api.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fi.dormeza.musa.service.RcsCoreService;

/**
 * Client API utilities
 */
public class ClientApiUtils {

	// Logger
	private static final String DTAG = "ClientApiUtils";

	/**
	 * Returns true when the RCS core service is started.
	 * 
	 * @param context Context
	 * @return Boolean
	 */
	public static boolean isServiceStarted(Context context) {
		// The context is not used: the answer comes from a static method of RcsCoreService.
		return RcsCoreService.isServiceStarted();
	}

	/**
	 * Starts the RCS core service.
	 * 
	 * @param context Context
	 */
	public static void startRcsService(Context context) {
		Log.d(DTAG, "startRcsService");
		// startService on a service that already runs delivers another start request rather than
		// creating a second instance.
		context.startService(new Intent(context, RcsCoreService.class));
	}
}
