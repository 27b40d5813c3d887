/*
 * Stand-in for the RCS core service and the IMS network behind it. Started, it registers when a
 * user profile is configured and broadcasts the service state the way the core does; once
 * registered it polls the capabilities of the address book.
 * Capabilities: the remote RCS users of the IMS network are set with setRcsUser (like people
 * online); a request answers with a CONTACT_CAPABILITIES broadcast. A file or location sent
 * through sendFile leaves as a FILE_SENT broadcast.
 */
package fi.dormeza.musa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import fi.dormeza.musa.filetransfer.FileSendingData;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.provider.settings.RcsSettingsData;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

import java.util.HashMap;
import java.util.Map;

/**
 * RCS core service
 */
public class RcsCoreService extends Service {

	// Logger
	private static final String DTAG = "RcsCoreService";

	// Whether the service is started
	private static boolean mServiceStarted = false;

	// Remote RCS users of the IMS network: number -> capabilities
	private static final Map<String, Capabilities> mRcsUsers = new HashMap<String, Capabilities>();

	// Whether a capability refresh is going on
	private static boolean mPolling = false;

	/**
	 * Returns true while the service is started.
	 * 
	 * @return Boolean
	 */
	public static boolean isServiceStarted() {
		return mServiceStarted;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(DTAG, "onStartCommand");
		mServiceStarted = true;
		if (RcsSettings.getInstance().isUserProfileConfigured()) {
			setRegistered(true);
			broadcastServiceStatus(1);
			refreshAllCapabilities(this);
		} else {
			broadcastServiceStatus(4);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		mServiceStarted = false;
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

	/**
	 * Puts a remote RCS user with its capabilities on the IMS network, or removes it (null).
	 * 
	 * @param number Phone number
	 * @param capabilities Capabilities or null
	 */
	public static synchronized void setRcsUser(String number, Capabilities capabilities) {
		if (capabilities == null) {
			mRcsUsers.remove(number);
		} else {
			mRcsUsers.put(number, capabilities);
		}
	}

	/**
	 * Asks the network for the capabilities of a contact (number or tel:/sip: URI) and broadcasts
	 * them; all false when the number is no RCS user.
	 * 
	 * @param context Context
	 * @param contact Contact
	 */
	public static void requestCapabilities(Context context, String contact) {
		Capabilities capabilities = new Capabilities();
		synchronized (RcsCoreService.class) {
			for (Map.Entry<String, Capabilities> user : mRcsUsers.entrySet()) {
				if (PhoneNumberUtils.compare(user.getKey(), contact)) {
					capabilities = user.getValue();
				}
			}
		}
		Log.d(DTAG, "requestCapabilities: " + contact);
		Intent intent = new Intent("fi.dormeza.musa.capability.CONTACT_CAPABILITIES");
		intent.putExtra("contact", contact);
		intent.putExtra("capabilities", capabilities);
		context.sendBroadcast(intent);
	}

	/**
	 * Requests the capabilities of every address-book number, between POLLING_STATUS true and
	 * false broadcasts.
	 * 
	 * @param context Context
	 */
	public static void refreshAllCapabilities(Context context) {
		setPolling(context, true);
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				requestCapabilities(context, cursor.getString(0));
			}
			cursor.close();
		}
		setPolling(context, false);
	}

	/**
	 * Returns true while a capability refresh is going on.
	 * 
	 * @return Boolean
	 */
	public static boolean isCapabilityPollingOngoing() {
		return mPolling;
	}

	private static void setPolling(Context context, boolean polling) {
		mPolling = polling;
		Intent intent = new Intent("fi.dormeza.musa.capability.POLLING_STATUS");
		intent.putExtra("status", polling);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends a file or a location to its contact: broadcasts fi.dormeza.musa.filetransfer.FILE_SENT
	 * with the data in extra "data".
	 * 
	 * @param context Context
	 * @param data What to send
	 */
	public static void sendFile(Context context, FileSendingData data) {
		Log.d(DTAG, "sendFile to " + data.getContact() + ", location: " + data.isLocationFile());
		Intent intent = new Intent("fi.dormeza.musa.filetransfer.FILE_SENT");
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}
}
