/*
 * Robolectric tests for the push-notification layer: starting MnsService, registering once the IMS
 * user name is known, forwarding registration results, switching receiving on and off, and
 * handling received payloads in MnsNotificationReceiver. setUp registers a receiver that keeps
 * every broadcast with the app's REGISTRATION_COMPLETE action in mReceived, and last() picks the
 * latest one. startNextMnsService() takes the next start request the app queued, checks that it
 * targets MnsService, and runs it the way the system would.
 */
package fi.dormeza.musa.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.neusoft.mnslib.MNSNotifier;
import com.neusoft.mnslib.c2dm.C2DMManager;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.RcsCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MnsTest {

	private Application mApp;

	private final List<Intent> mReceived = new ArrayList<Intent>();

	@Before
	public void setUp() {
		mApp = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mReceived.add(intent);
			}
		};
		// Only the app's own registration-complete action is recorded, not the library's raw
		// broadcast.
		IntentFilter filter = new IntentFilter(MnsApi.REGISTRATION_COMPLETE);
		mApp.registerReceiver(recorder, filter);
	}

	/** Starts the next MnsService that the app asked for, as the host does. */
	private ServiceController<MnsService> startNextMnsService() {
		// Consumes one queued request; with nothing queued this returns null and the next line
		// throws.
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertEquals(MnsService.class.getName(), intent.getComponent().getClassName());
		ServiceController<MnsService> controller = Robolectric.buildService(MnsService.class, intent).create()
				.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Keeps overwriting on each match, so the most recent broadcast wins; returns null when none
	 * matched.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : mReceived) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void startUpWithoutUserNameKeepsWaiting() {
		// No call in the test asks for the service, so the test expects a start request already
		// queued when the application came up.
		ServiceController<MnsService> controller = startNextMnsService();
		assertFalse(C2DMManager.isEnabled());
		// Once the user name is there, the periodic check enables receiving
		RcsSettings.getInstance().writeParameter("ImsUserName", "tel:+358401234567");
		// The user name is written after start-up. Eleven seconds of looper time lets the
		// service's periodic check pick it up, enable receiving and store the name.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertTrue(C2DMManager.isEnabled());
		assertEquals("tel:+358401234567", MNSNotifier.getMNSSharedPreferences().getString("mns.username", null));
		controller.destroy();
	}

	@Test
	public void startUpWithUserNameRegistersForPush() {
		// With the name present before start, registration completes in one pass. It sets the
		// completed flag and broadcasts a valid result with an id.
		RcsSettings.getInstance().writeParameter("ImsUserName", "tel:+358401234567");
		startNextMnsService();
		assertEquals("tel:+358401234567", MNSNotifier.getMNSSharedPreferences().getString("mns.username", null));
		assertTrue(C2DMManager.isEnabled());
		assertTrue(MnsUtils.isFirstServiceRegistrationCompleted(mApp));
		Intent complete = last(MnsApi.REGISTRATION_COMPLETE);
		assertNotNull(complete);
		assertTrue(complete.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, false));
		assertNotNull(complete.getStringExtra(MnsApi.EXTRA_REGISTRATION_ID));
	}

	@Test
	public void invalidRegistrationIsForwardedWithoutFlag() {
		// A raw library broadcast reporting failure. The receiver forwards it under the app's
		// action with the same error, and the completed flag stays unset.
		Intent intent = new Intent("com.neusoft.mns.REGISTRATION_COMPLETE");
		intent.putExtra("com.neusoft.mns.REGISTRATION_VALID", false);
		intent.putExtra("com.neusoft.mns.REGISTRATION_ERROR", "SERVICE_NOT_AVAILABLE");
		new MnsNotificationReceiver().onReceive(mApp, intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MnsUtils.isFirstServiceRegistrationCompleted(mApp));
		Intent forwarded = last(MnsApi.REGISTRATION_COMPLETE);
		assertFalse(forwarded.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, true));
		assertEquals("SERVICE_NOT_AVAILABLE", forwarded.getStringExtra(MnsApi.EXTRA_REGISTRATION_ERROR));
	}

	@Test
	public void enableAndDisableReceiving() {
		RcsSettings.getInstance().writeParameter("ImsUserName", "tel:+358401234567");
		// Clears requests queued at application start, so the next one comes from
		// enableReceivePushNotifications.
		shadowOf(mApp).clearStartedServices();
		MnsApi.enableReceivePushNotifications(mApp);
		startNextMnsService();
		assertTrue(C2DMManager.isEnabled());
		// Disabling also works through a new start request to the service, which turns receiving
		// off.
		MnsApi.disableReceivePushNotifications(mApp);
		startNextMnsService();
		assertFalse(C2DMManager.isEnabled());
	}

	private void receiveMessage(String payload) {
		Intent intent = new Intent("com.neusoft.mns.MESSAGE_RECEIVED");
		intent.putExtra("com.neusoft.mns.MESSAGE_PAYLOAD", payload);
		new MnsNotificationReceiver().onReceive(mApp, intent);
	}

	@Test
	public void builtinNotificationIsPosted() {
		// A payload with a title and text posts exactly one notification.
		receiveMessage("{\"title\":\"Musa\",\"text\":\"3 new messages\"}");
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void pendingMessagesStartTheCore() {
		// The core is only started while the service is activated.
		RcsSettings.getInstance().writeParameter("ServiceActivated", "true");
		shadowOf(mApp).clearStartedServices();
		// This payload starts RcsCoreService and leaves a wake lock held.
		receiveMessage("{\"t\":\"w\"}");
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(RcsCoreService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
	}

	@Test
	public void pendingMessagesWhileCoreRunsOrOtherPayloadDoNothing() {
		RcsSettings.getInstance().writeParameter("ServiceActivated", "true");
		// A running core means the same payload must start nothing.
		ServiceController<RcsCoreService> core = Robolectric.buildService(RcsCoreService.class).create()
				.startCommand(0, 1);
		shadowOf(mApp).clearStartedServices();
		receiveMessage("{\"t\":\"w\"}");
		core.destroy();
		// A different payload value, even with the core gone, starts nothing and posts no
		// notification. The assertNull below covers both receives because the queue was cleared
		// before them.
		receiveMessage("{\"t\":\"x\"}");
		assertNull(shadowOf(mApp).getNextStartedService());
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}
}
