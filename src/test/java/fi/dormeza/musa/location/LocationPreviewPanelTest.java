/*
 * Robolectric tests for LocationPreviewPanel: fetching the user's own position, timeout and
 * provider failures, showing participants' geolocations, and click handling. setUp puts the panel
 * in a real activity and turns social presence on. It records listener and handler callbacks as
 * strings in mEvents, enables the GPS and network providers in the shadow LocationManager, and
 * checks the panel starts hidden. fix() injects one simulated location through that shadow; a test
 * then compares the recorded event list and the panel's visibility.
 */
package fi.dormeza.musa.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.presence.Geoloc;
import fi.dormeza.musa.service.api.client.presence.PresenceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationPreviewPanelTest {

	private Activity mActivity;
	private LocationPreviewPanel mPanel;
	private ShadowLocationManager mLocations;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		// The panel depends on this setting; the participant test turns it off to show it hides
		// the panel.
		RcsSettings.getInstance().writeParameter("CapabilitySocialPresence", "true");
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mPanel = new LocationPreviewPanel(mActivity);
		mActivity.setContentView(mPanel);
		// Failure events include the reason code, so tests can tell a timeout from a disabled
		// provider.
		mPanel.setPositioningStateListener(new LocationPreviewPanel.PositioningStateListener() {
			public void onFetchMyCurrentLocationCompleted() { mEvents.add("completed"); }
			public void onFetchMyCurrentLocationFailed(int reason) { mEvents.add("failed " + reason); }
			public void onFetchMyCurrentLocationStarted() { mEvents.add("started"); }
		});
		mPanel.setActionHander(new LocationPreviewPanel.ActionHandler() {
			public void onLocationAddressClicked() { mEvents.add("address"); }
			public void onLocationMapViewClicked() { mEvents.add("map"); }
		});
		// The shadow is used both to inject fixes and to check that the panel removes its update
		// listeners when a fetch ends.
		mLocations = shadowOf((LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// No location known yet: the panel is hidden
		mPanel.refreshPreviewContent();
		assertEquals(View.GONE, mPanel.getVisibility());
	}

	private void fix(String provider, float accuracy) {
		Location location = new Location(provider);
		// Coordinates are fixed; only the provider and the accuracy radius vary between fixes.
		location.setLatitude(60.17);
		location.setLongitude(24.94);
		location.setAccuracy(accuracy);
		// Both timestamps are set to the current clocks so each fix carries fresh times.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		mLocations.simulateLocation(location);
		// Idling delivers the location to the panel's listener on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thirdFixCompletesWithTheMoreAccurateOfTheFirstTwo() {
		mPanel.resolveMyCurrentLocation();
		fix(LocationManager.GPS_PROVIDER, 40);
		fix(LocationManager.NETWORK_PROVIDER, 15);
		// Two fixes are not enough to finish; only "started" has been reported.
		assertEquals(Arrays.asList("started"), mEvents);
		fix(LocationManager.GPS_PROVIDER, 5);
		assertEquals(Arrays.asList("started", "completed"), mEvents);
		// The third fix completes the fetch. The chosen location has accuracy 15: the smaller
		// radius of the first two fixes (40 and 15), not the third fix's 5.
		assertEquals(15, mPanel.getMyLocation().getAccuracy(), 0);
		assertEquals(View.VISIBLE, mPanel.getVisibility());
		assertEquals(mActivity.getString(R.string.status_preview_hint_tap_to_view_location),
				((android.widget.TextView) mPanel.findViewById(R.id.addressTextView)).getText().toString());
		// No update listener remains after completion.
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noFixIn20SecondsTimesOut() throws InterruptedException {
		mPanel.resolveMyCurrentLocation();
		// This test runs in real time. It polls for up to 25 s, sleeping 200 ms and idling the
		// main looper each round, so callbacks posted from elsewhere run. The loop ends as soon as
		// a second event arrives.
		long end = System.currentTimeMillis() + 25000;
		while (mEvents.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The second event must be the timeout failure; after it no listener remains and the panel
		// stays hidden.
		assertEquals(Arrays.asList("started", "failed " + LocationPreviewPanel.PositioningStateListener.POSITIONING_TIMED_OUT), mEvents);
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
		assertEquals(View.GONE, mPanel.getVisibility());
	}

	@Test
	public void disabledProviderFails() {
		mPanel.resolveMyCurrentLocation();
		// Disabling GPS during a fetch fails it with GPS_NOT_ENABLED once the looper runs.
		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("started", "failed " + LocationPreviewPanel.PositioningStateListener.GPS_NOT_ENABLED), mEvents);
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void participantGeolocShowsPanelUnlessSocialPresenceIsOff() {
		ContactItem contact = new ContactItem();
		PresenceInfo info = new PresenceInfo();
		info.setGeoloc(new Geoloc(60.17, 24.94, 12.0));
		contact.setPresenceInfo(info);
		// A contact whose presence carries a geolocation makes the panel visible; removing that
		// contact hides it again.
		mPanel.addContact(contact);
		assertEquals(View.VISIBLE, mPanel.getVisibility());
		mPanel.removeContact(contact);
		assertEquals(View.GONE, mPanel.getVisibility());
		mPanel.addContact(contact);
		// With social presence off, a refresh hides the panel even though a contact with a
		// location is present.
		RcsSettings.getInstance().writeParameter("CapabilitySocialPresence", "false");
		mPanel.refreshPreviewContent();
		assertEquals(View.GONE, mPanel.getVisibility());
	}

	@Test
	public void clicksOpenMapViewOrMapApp() {
		mPanel.setMyLocation(new Geoloc(60.17, 24.94, 12.0));
		mPanel.refreshPreviewContent();
		// Tapping the address text goes to the handler's map callback and launches nothing.
		mPanel.findViewById(R.id.addressTextView).performClick();
		assertEquals(Arrays.asList("map"), mEvents);
		mPanel.performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Tapping the panel itself launches a view intent. Its geo URI is built from latitude,
		// longitude and the third Geoloc value.
		assertEquals("geo:60.17,24.94,12.0", intent.getDataString());
	}
}
