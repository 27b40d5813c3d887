/*
 * Sends the device's last known location to one participant as a geolocation push, or explains by
 * dialog why it can't. onCreate picks the path: a non-location request finishes at once, and a
 * sender without geolocation push gets the no-capabilities dialog. Otherwise the capability API is
 * connected; handleCapApiConnected then asks for the contact's capabilities and
 * handleFtCapabilities sends. Every path ends in finish, directly or through showDialog. onDestroy
 * releases the capability API only if it was created.
 */
package fi.dormeza.musa.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

/**
 * Starts a transfer to the participant. For a location ("mimetype" 4) it checks that the
 * participant can receive geolocation push, then sends the last known location; otherwise it
 * shows why the location can't be shared.
 */
public class FileTransferInitiateActivity extends Activity implements FileTransferCapabilityListener {

	// Logger
	private static final String DTAG = "FileTransferInitiateActivity";

	/**
	 * Mime type extra value of a location
	 */
	private static final int MIMETYPE_LOCATION = 4;

	private FileTransferCapabilityApi mCapabilityApi = null;

	private String mContact = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The participants extra must be present and non-empty; only its first entry is used.
		mContact = getIntent().getStringArrayListExtra("participants").get(0);
		Log.d(DTAG, "onCreate - contact: " + mContact);
		if (getIntent().getIntExtra("mimetype", 0) != MIMETYPE_LOCATION) {
			finish();
		} else if (!getIntent().getBooleanExtra("geolocPushCapable", false)) {
			showDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS);
		} else {
			mCapabilityApi = new FileTransferCapabilityApi(this);
			// Registered before connectApi, so the connection callbacks reach this activity.
			mCapabilityApi.registerReceiver(this);
			mCapabilityApi.connectApi();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCapabilityApi != null) {
			mCapabilityApi.unregisterReceiver();
			mCapabilityApi.disconnectApi();
		}
	}

	@Override
	public void handleCapApiDisabled() {
		showDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS);
	}

	@Override
	public void handleCapApiConnected() {
		// mContact was set in onCreate before the API was connected, so it is available here.
		mCapabilityApi.requestCapabilities(mContact);
	}

	@Override
	public void handleCapApiDisconnected() {
		Log.d(DTAG, "handleCapApiDisconnected");
	}

	@Override
	public void handleFtCapabilities(String contact, Capabilities capabilities) {
		if (!capabilities.isGeolocationPushSupported()) {
			showDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_GEOLOC_PUSH);
			return;
		}
		// The newest last known location of the enabled providers
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Keeps the fix with the latest time over all enabled providers and skips providers
		// without a fix; e.g. fixes at time 100 and 200 give the one at 200.
		for (String provider : manager.getProviders(true)) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
		// No enabled provider has a fix, so there is nothing to send.
		if (location == null) {
			showDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION);
			return;
		}
		// Sends latitude, longitude, altitude and accuracy to the contact the capabilities were
		// reported for; the group-chat flag is passed through from the intent.
		RcsCoreService.sendFile(this, new FileSendingData(contact, null, "", location.getLatitude(),
				location.getLongitude(), location.getAltitude(), 0, location.getAccuracy(),
				getIntent().getBooleanExtra("groupChat", false), null));
		finish();
	}

	/**
	 * Shows a FileTransferDialogActivity dialog about the contact and closes. NO_CAPS is shown
	 * as the common "not available" dialog.
	 */
	private void showDialog(String action) {
		Intent intent = new Intent(this, FileTransferDialogActivity.class);
		intent.setAction(action);
		intent.putExtra(FileTransferDialogActivity.FT_DIALOG_CONTACT_EXTRA, mContact);
		// True only for NO_CAPS, so the dialog can tell the common case apart from the geolocation
		// and error cases.
		intent.putExtra(FileTransferDialogActivity.FT_DIALOG_COMMON_NOT_AVAILABLE,
				FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS.equals(action));
		startActivity(intent);
		// Finishing here ends the activity on every dialog path.
		finish();
	}
}
