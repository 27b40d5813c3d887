/*
 * Starts the RCS core service when the stored settings say it is activated. The flag is read
 * through the RcsSettings singleton, which must already exist.
 */
package fi.dormeza.musa.service;

import android.content.Context;
import android.util.Log;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.ClientApiUtils;

/**
 * Launcher utilities
 */
public class LauncherUtils {

	private static final String DTAG = "LauncherUtils";

	/**
	 * Starts the RCS core service when the service is activated.
	 * 
	 * @param ctx Context
	 * @param boot True when launched at boot
	 */
	public static void launchRcsService(Context ctx, boolean boot) {
		boolean activated = RcsSettings.getInstance().isServiceActivated();
		Log.d(DTAG, "launchRcsService: boot=" + boot + " activated=" + activated);
		// The boot flag is only logged, so launches at boot and later take the same path.
		if (activated) {
			ClientApiUtils.startRcsService(ctx);
		}
	}
}
