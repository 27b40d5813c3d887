/*
 * Exercises FileTransferCapabilityApi against a real RcsCoreService. The listener logs lifecycle
 * events into mEvents and answers into mCaps, and a separate receiver counts capability request
 * broadcasts in mRequests. connect() must run in order: start the core, register the API's
 * receiver, connect, then idle so the binding completes.
 */
package fi.dormeza.musa.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileTransferCapabilityApiTest {

	private Application mApp;

	private ServiceController<RcsCoreService> mCore;

	/**
	 * Events in arrival order, compared through their toString form.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Insertion-ordered and keyed by the contact string exactly as requested, so keySet shows
	 * which requests were answered.
	 */
	private final Map<String, Capabilities> mCaps = new LinkedHashMap<String, Capabilities>();

	/**
	 * One count per CONTACT_CAPABILITIES broadcast, which shows whether a request actually went
	 * out.
	 */
	private int mRequests = 0;

	private final FileTransferCapabilityApi mApi = new FileTransferCapabilityApi(new FileTransferCapabilityListener() {
		public void handleCapApiDisabled() { mEvents.add("disabled"); }

		public void handleCapApiConnected() { mEvents.add("connected"); }

		public void handleCapApiDisconnected() { mEvents.add("disconnected"); }

		public void handleFtCapabilities(String contact, Capabilities capabilities) {
			mCaps.put(contact, capabilities);
		}
	});

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mRequests++;
			}
		}, new IntentFilter("fi.dormeza.musa.capability.CONTACT_CAPABILITIES"));
	}

	@After
	public void tearDown() {
		// Runs after every test so no receiver or core outlives it. mCore stays null when a test
		// never connected.
		mApi.unregisterReceiver();
		if (mCore != null) {
			mCore.destroy();
		}
	}

	private void connect() {
		mCore = Robolectric.buildService(RcsCoreService.class).create().startCommand(0, 1);
		mApi.registerReceiver(mApp);
		mApi.connectApi();
		// Idling lets the service binding finish, which fires handleCapApiConnected.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requestGivesContactCapabilities() {
		Capabilities geoloc = new Capabilities();
		geoloc.setFileTransferSupport(true);
		geoloc.setGeolocationPushSupport(true);
		// Registered without the tel: prefix, yet a request for tel:+358403333333 must still
		// match, and the answer is keyed by the form that was asked.
		RcsCoreService.setRcsUser("+358403333333", geoloc);
		connect();
		assertEquals("[connected]", mEvents.toString());
		assertTrue(mApi.isApiConnected());
		assertFalse(mApi.isApiConnecting());
		assertTrue(mApi.requestCapabilities("tel:+358403333333"));
		assertTrue(mApi.requestCapabilities("+358404444444"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mCaps.get("tel:+358403333333").isGeolocationPushSupported());
		assertTrue(mCaps.get("tel:+358403333333").isFileTransferSupported());
		// An unknown contact still gets an answer, with every capability false.
		Capabilities none = mCaps.get("+358404444444");
		assertFalse(none.isFileTransferSupported() || none.isGeolocationPushSupported() || none.isImSessionSupported()
				|| none.isImageSharingSupported() || none.isVideoSharingSupported());
	}

	@Test
	public void reconnectsAfterDisconnectAndAsksAgainAfterFailedRequest() {
		connect();
		mApi.disconnectApi();
		// Once disconnected, a request fails at once and records nothing.
		assertFalse(mApi.requestCapabilities("+358407777777"));
		mApi.connectApi();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[connected, connected]", mEvents.toString());
		mCore.destroy();
		// With the core destroyed the request fails. A newly started core serves the next request
		// without another connectApi, so only one answer lands.
		assertFalse(mApi.requestCapabilities("+358407777777"));
		mCore = Robolectric.buildService(RcsCoreService.class).create().startCommand(0, 1);
		assertTrue(mApi.requestCapabilities("+358407777777"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[+358407777777]", mCaps.keySet().toString());
	}

	@Test
	public void pendingContactIsNotAskedAgainAndCancelDropsAnswer() {
		connect();
		assertTrue(mApi.requestCapabilities("+358405555555"));
		// A contact with a request still pending returns true but sends no second broadcast.
		assertTrue(mApi.requestCapabilities("+358405555555"));
		mApi.requestCapabilities("+358406666666");
		mApi.cancelCapRequest("+358406666666");
		shadowOf(Looper.getMainLooper()).idle();
		// Two broadcasts: one for 5555555 and one for 6666666, whose later answer is dropped by
		// the cancel.
		assertEquals(2, mRequests);
		assertEquals("[+358405555555]", mCaps.keySet().toString());
	}
}
