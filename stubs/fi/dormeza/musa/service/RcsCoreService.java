/*
 * Stand-in for the RCS core service and the IMS network behind it. Started, it registers when a
 * user profile is configured and broadcasts the service state the way the core does.
 */
package fi.dormeza.musa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.provider.settings.RcsSettingsData;

/**
 * RCS core service
 */
public class RcsCoreService extends Service {

	// Logger
	private static final String DTAG = "RcsCoreService";

	// Whether the service is started
	private static boolean sServiceStarted = false;

	/**
	 * Returns true while the service is started.
	 * 
	 * @return Boolean
	 */
	public static boolean isServiceStarted() {
		return sServiceStarted;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(DTAG, "onStartCommand");
		sServiceStarted = true;
		if (RcsSettings.getInstance().isUserProfileConfigured()) {
			setRegistered(true);
			broadcastServiceStatus(1);
		} else {
			broadcastServiceStatus(4);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		sServiceStarted = false;
		setRegistered(false);
	}

	private void setRegistered(boolean registered) {
		RcsSettings.getInstance().writeParameter("ServiceRegistered",
				registered ? RcsSettingsData.TRUE : RcsSettingsData.FALSE);
		Intent intent = new Intent("fi.dormeza.musa.SERVICE_REGISTRATION");
		intent.putExtra("status", registered);
		sendBroadcast(intent);
	}

	private void broadcastServiceStatus(int status) {
		Intent intent = new Intent("fi.dormeza.musa.SERVICE_STATUS");
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}
}
