/*
 * Checks how FileTransferInitiateActivity shares a location. The contact's capabilities and an
 * optional running core decide between sending and one of two dialogs. share() registers the
 * contact, optionally starts the core and launches the activity the way the in-call popup does.
 * locate() seeds two fixes. sent() finds the last FILE_SENT broadcast and checks its contact and
 * coordinates.
 */
package fi.dormeza.musa.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.AutoConfigurationAuthenticationActivity;
import fi.dormeza.musa.chat.ChatSessionActivity;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileTransferInitiateActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private ServiceController<RcsCoreService> mCore;

	/**
	 * Destroys any core a test started, so the next test begins without one.
	 */
	@After
	public void tearDown() {
		if (mCore != null) {
			mCore.destroy();
		}
	}

	/** Opens a location share with the contact the way the in-call popup does. */
	private Activity share(String contact, boolean geolocPush, boolean coreRunning, boolean ownGeolocPush) {
		Capabilities caps = new Capabilities();
		// IM support is always on here, so only the geolocation flag varies between tests.
		caps.setImSessionSupport(true);
		caps.setGeolocationPushSupport(geolocPush);
		RcsCoreService.setRcsUser(contact, caps);
		if (coreRunning) {
			// When coreRunning is false no service is built, and that drives the not-available
			// dialog route.
			mCore = Robolectric.buildService(RcsCoreService.class).create().startCommand(0, 1);
		}
		Intent intent = new Intent("fi.dormeza.musa.FILE_TRANSFER_FROM_APP");
		intent.putStringArrayListExtra("participants", new ArrayList<String>(Arrays.asList(contact)));
		intent.putExtra("geolocPushCapable", ownGeolocPush);
		intent.putExtra("mimetype", 4);
		Activity activity = Robolectric.buildActivity(FileTransferInitiateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Every outcome, sending or a dialog, ends with the activity finishing.
		assertTrue(activity.isFinishing());
		return activity;
	}

	private void assertDialog(String action, boolean common) {
		Intent dialog = shadowOf(mApp).getNextStartedActivity();
		assertEquals(FileTransferDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(action, dialog.getAction());
		// The contact is fixed, so this helper suits only the tests that share with +358405550001.
		assertEquals("+358405550001", dialog.getStringExtra(FileTransferDialogActivity.FT_DIALOG_CONTACT_EXTRA));
		assertEquals(common, dialog.getBooleanExtra(FileTransferDialogActivity.FT_DIALOG_COMMON_NOT_AVAILABLE, false));
	}

	/** Gives the device an older network location and a newer GPS location, 60.17, 24.94. */
	private void locate() {
		// The older network fix at time 1000 has latitude 61.5, the GPS fix at 2000 has 60.17.
		// Expecting 60.17 means the newer fix must win.
		Location old = new Location(LocationManager.NETWORK_PROVIDER);
		old.setLatitude(61.5);
		old.setTime(1000);
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(60.17);
		last.setLongitude(24.94);
		last.setTime(2000);
		LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(old);
		shadowOf(manager).simulateLocation(last);
	}

	/** Checks the location that the core has sent to the contact, as its FILE_SENT broadcast carries it. */
	private void sent(String contact) {
		FileSendingData sent = null;
		// Keeps the last FILE_SENT broadcast. If none was sent, sent stays null and the asserts
		// fail on it.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if ("fi.dormeza.musa.filetransfer.FILE_SENT".equals(intent.getAction())) {
				sent = intent.getParcelableExtra("data");
			}
		}
		assertEquals(contact, sent.getContact());
		assertTrue(sent.isLocationFile());
		assertEquals(60.17, sent.getGeolocPush().getLatitude(), 0);
		assertEquals(24.94, sent.getGeolocPush().getLongitude(), 0);
	}

	@Test
	public void contactWithGeolocPushGetsLastKnownLocation() {
		locate();
		share("+358405550002", true, true, true);
		sent("+358405550002");
	}

	@Test
	public void chatSharesLocationRightAfterSignIn() {
		Activity signIn = Robolectric.buildActivity(AutoConfigurationAuthenticationActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.authNumber)).setText("+358409999999");
		// Signing in starts the core service, and the started activities are cleared so later
		// lookups see only the chat's start.
		signIn.findViewById(R.id.authSignInButton).performClick();
		shadowOf(mApp).clearNextStartedActivities();
		// The core is built from the intent the sign-in started, so it runs with the just-entered
		// number.
		mCore = Robolectric.buildService(RcsCoreService.class, shadowOf(mApp).getNextStartedService()).create()
				.startCommand(0, 1);
		Capabilities caps = new Capabilities();
		caps.setGeolocationPushSupport(true);
		RcsCoreService.setRcsUser("+358405550003", caps);
		locate();
		Activity chat = Robolectric.buildActivity(ChatSessionActivity.class,
				new Intent(ChatUtils.NEUSOFT_SINGLE_CHAT).putExtra("contact", "+358405550003")).setup().get();
		shadowOf(chat).clickMenuItem(R.id.menu_item_share);
		chat.findViewById(R.id.chatShareLocationButton).performClick();
		// The chat's share button only starts an intent, so the test builds
		// FileTransferInitiateActivity from it.
		Robolectric.buildActivity(FileTransferInitiateActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		sent("+358405550003");
	}

	@Test
	public void contactWithoutGeolocPushGetsNoGeolocPushDialog() {
		share("+358405550001", false, true, true);
		// A contact without geolocation push gets the NO_GEOLOC_PUSH dialog, and the not-available
		// flag is false.
		assertDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_GEOLOC_PUSH, false);
	}

	@Test
	public void coreNotRunningOrOwnGeolocPushOffGetsCommonNoCapsDialog() {
		// A stopped core and switched-off own geolocation push both give NO_CAPS with the
		// not-available flag set.
		share("+358405550001", true, false, true);
		assertDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, true);
		share("+358405550001", true, true, false);
		assertDialog(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, true);
	}
}
