package fi.dormeza.musa.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.presence.Geoloc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Location preview panel.
 * 
 */
public class LocationPreviewPanel extends RelativeLayout implements View.OnClickListener {

	// Members
	// - mActionHandler: Action handler.
	// - mPositioningStateListener: Positioning state listener.
	// - mLocationResolver: Location class for resolving current location.
	// - mMyLocation: Current location for me.
	// - mHandler: Handler for updating UI.
	// - mContacts: List of contacts participating in conversation.
	private ActionHandler mActionHandler = null;
	private PositioningStateListener mPositioningStateListener = null;
	private LocationResolver mLocationResolver = null;
	private Location mMyLocation = null;
	private Handler mHandler = null;
	private ArrayList<ContactItem> mContacts = null;

	// UI
	// - mAddressTextView: The textview for address information.
	TextView mAddressTextView = null;

	/**
	 * Application-specific value for location provider parameter in newly created Location-object.
	 */
	private final static String MAGO_LOCATION_PROVIDER = "fi.dormeza.musa.location";

	/**
	 * Constructor for location preview panel.
	 * 
	 * @param context Application context.
	 */
	public LocationPreviewPanel(Context context) {
		super(context);
		setupView(context);
	}

	/**
	 * Constructor for location preview panel.
	 * 
	 * @param context Application context.
	 * @param attrs Atrribute set.
	 */
	public LocationPreviewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	/**
	 * Constructor for location preview panel.
	 * 
	 * @param context Application context.
	 * @param attrs Atrribute set.
	 * @param defStyle Default style.
	 */
	public LocationPreviewPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	/**
	 * Sets actionhandler for mappreview.
	 * 
	 * @param actionHandler Actionhandler for mappreview.
	 */
	public void setActionHander(ActionHandler actionHandler) {
		mActionHandler = actionHandler;
	}

	/**
	 * Sets the positioning state listener.
	 * 
	 * @param positioningStateListener Positioning state listener.
	 */
	public void setPositioningStateListener(PositioningStateListener positioningStateListener) {
		mPositioningStateListener = positioningStateListener;
	}

	/**
	 * Sets current location for me.
	 * 
	 * @param location Current location for me.
	 */
	public void setMyLocation(Location location) {
		mMyLocation = location;
	}

	/**
	 * Sets current location for me.
	 * 
	 * @param location Current location for me.
	 */
	public void setMyLocation(Geoloc location) {
		// If input parameter is not null...
		if(location != null) {
			
			// Create new Location-object for preview panel and initialize
			// it with latitude, longitude and altitude.
			Location loc = new Location(LocationPreviewPanel.MAGO_LOCATION_PROVIDER);
			// Only coordinates and altitude are copied, so accuracy and time stay at the Location
			// defaults.
			loc.setLatitude(location.getLatitude());
			loc.setLongitude(location.getLongitude());
			loc.setAltitude(location.getAltitude());
			setMyLocation(loc);			
		} else {
			
			// Location parameter was null so the current location is cleared.
			setMyLocation((Location) null);
		}
	}

	/**
	 * Returns current location for me.
	 * 
	 * @return Current location for me.
	 */
	public Location getMyLocation() {
		return mMyLocation;
	}

	/**
	 * Adds contact to participant in conversation.
	 * 
	 * @param contact Participant contact.
	 */
	public void addContact(ContactItem contact) {
		if (mContacts == null) {
			// The list is created on the first add, so removeContact relies on at least one
			// earlier addContact call.
			mContacts = new ArrayList<ContactItem>();
		}
		// Duplicates, as judged by ContactItem.equals, are not added twice.
		if (!mContacts.contains(contact)) {
			mContacts.add(contact);
		}
		updateLayoutVisibility();
	}

	/**
	 * Removes contact from participants.
	 * 
	 * @param contact Participant contact.
	 */
	public void removeContact(ContactItem contact) {
		// Visibility is recomputed below, so removing the last contact with a location can hide
		// the panel.
		mContacts.remove(contact);
		updateLayoutVisibility();
	}

	/**
	 * Call to fetch my current location. See more PositioningStateListener-interface.
	 */
	public void resolveMyCurrentLocation() {
		// The resolver is reused between calls; a call made while a fetch is running is ignored by
		// fetchCurrentLocation.
		if (mLocationResolver == null) {
			mLocationResolver = new LocationResolver();
		}
		mLocationResolver.fetchCurrentLocation();
	}

	/**
	 * Call to cancel fetching of current location.
	 */
	public void cancel() {
		if (mLocationResolver != null) {
			mLocationResolver.cancelFetchCurrentLocation();
			// Dropping the resolver means the next resolveMyCurrentLocation starts with a new one.
			mLocationResolver = null;
		}
	}

	/**
	 * Update layout with current state.
	 */
	public void refreshPreviewContent() {
		updateLayoutVisibility();
		// The hint and clickability are set only when updateLayoutVisibility left the panel
		// visible.
		if (getVisibility() == View.VISIBLE) {
			mAddressTextView.setClickable(true);
			mAddressTextView.setText(getResources().getString(R.string.status_preview_hint_tap_to_view_location));
		}
	}

	/**
	 * Initialize layout references.
	 * 
	 * @param context Application context.
	 */
	private void setupView(Context context) {
		// Inflate layout from XML
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.location_preview_panel, this);
		// Initialize UI.
		mAddressTextView = (TextView)findViewById(R.id.addressTextView);
		mAddressTextView.setOnClickListener(this);
		// A click elsewhere on the panel opens the map app.
		setOnClickListener(this);
		mHandler = new Handler();
	}

	// UI event listeners
	/**
	 * On click event. Used for handling clicked location view.
	 * 
	 * @param v The View that was clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addressTextView:
				if (mActionHandler != null) {
					mActionHandler.onLocationMapViewClicked();
				}
				break;
			default:
				// Any other clicked view opens a map app, e.g. latitude 60.17, longitude 24.94 and
				// altitude 12.0 give "geo:60.17,24.94,12.0".
				if (mMyLocation != null) {
					Uri uri = Uri.parse("geo:" + mMyLocation.getLatitude() + "," + mMyLocation.getLongitude() + "," +
							mMyLocation.getAltitude());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Updates layout visibility with current state.
	 */
	private void updateLayoutVisibility() {
		// The panel is shown only if social presence is supported and either my location or some
		// contact's geoloc is known. Otherwise it is GONE and takes no layout space.
		boolean show = false;
		if (RcsSettings.getInstance().isSocialPresenceSupported()) {
			if (mMyLocation != null) {
				show = true;
			}
			// Check other participants
			if (!show && mContacts != null && mContacts.size() > 0) {
				for (ContactItem c : mContacts) {
					if (c.getPresenceInfo() != null && c.getPresenceInfo().getGeoloc() != null) {
						show = true;
						break;
					}
				}
			}
		}
		setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fetch current location failed.
	 */
	private void handleFetchCurrentLocationFailed(int errorCode) {
		// Timer and location updates are stopped before the listener is told, so no further
		// callbacks follow the failure.
		mLocationResolver.cancelFetchCurrentLocation();
		if (mPositioningStateListener != null) {
			mPositioningStateListener.onFetchMyCurrentLocationFailed(errorCode);
		}
	}

	/**
	 * Fetch current location completed.
	 */
	private void handleFetchCurrentLocationCompleted() {
		// Clear all listeners and stop receiving location.
		mLocationResolver.cancelFetchCurrentLocation();
		// Inform listener.
		if (mPositioningStateListener != null) {
			mPositioningStateListener.onFetchMyCurrentLocationCompleted();
		}
		// This shows the panel now that mMyLocation has been set by the resolver.
		refreshPreviewContent();
	}

	/**
	 * Interface for listening to action events occured in location preview panel.
	 */
	public interface ActionHandler {

		public void onLocationAddressClicked();

		public void onLocationMapViewClicked();

	}

	/**
	 * Interface for listening positioning state changes.
	 */
	public interface PositioningStateListener {

		public static final int GPS_NOT_ENABLED = 1;

		public static final int POSITIONING_TIMED_OUT = 2;

		public static final int OTHER = 3;

		/**
		 * Called after location has been successfully found.
		 */
		public void onFetchMyCurrentLocationCompleted();

		/**
		 * Called when the location could not be obtained. This may be due to timeout or
		 * e.g. because a location provider is not enabled.
		 */
		public void onFetchMyCurrentLocationFailed(int reason);

		/**
		 * Called when fetching of the current location starts.
		 */
		public void onFetchMyCurrentLocationStarted();

	}

	/**
	 * System based method for searching my current location.
	 */
	private class LocationResolver implements LocationListener {

		// Constants
		private final int LOCATION_FETCH_TIMEOUT = 20000;
		/**
		 * At most two fixes are compared; the third one received ends the fetch.
		 */
		private final int POSITIONING_ATTEMPTS = 2;

		// Members
		private int mPositioningAttemptCount;
		private LocationManager mLocationManager = null;
		private Timer mPositioningTimeout = null;

		// Flags
		private boolean mIsFetchingLocation = false;

		/**
		 * Location fetch failed because the positioning took more time than timeout value.
		 */
		class LocationFetchFailed extends TimerTask {
			/**
			 * This runs on the Timer's thread. Posting to mHandler moves the listener calls and
			 * view updates to the thread that created the panel.
			 */
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A timeout with no fix is a failure; with at least one fix it completes
						// with the best fix so far.
						if (mPositioningAttemptCount <= 0) {
							handleFetchCurrentLocationFailed(PositioningStateListener.POSITIONING_TIMED_OUT);
						} else {
							handleFetchCurrentLocationCompleted();
						}
					}
				});
			}
		}

		/**
		 * Initiates request for fetching the current location.
		 */
		public void fetchCurrentLocation() {
			// This guard keeps one timer and one update registration per fetch.
			if (!mIsFetchingLocation) {

				if (mLocationManager == null) {
					mLocationManager = (LocationManager)getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				}

				// Register location change timeout timer
				mPositioningTimeout = new Timer();
				// The timeout is 20000 ms, i.e. 20 s from the start of the fetch.
				mPositioningTimeout.schedule(new LocationFetchFailed(), LOCATION_FETCH_TIMEOUT);

				// Set default state
				mIsFetchingLocation = true;
				// GPS and network fixes share this counter.
				mPositioningAttemptCount = 0;

				// Inform about starting new location fetch. 
				if (mPositioningStateListener != null) {
					mPositioningStateListener.onFetchMyCurrentLocationStarted();
				}

				// Register for updates.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationResolver.this);
				// A zero minimum time and distance delivers every fix from both providers.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationResolver.this);
			}
		}

		/**
		 * Cancel fetching current location.
		 */
		public void cancelFetchCurrentLocation() {
			if (mIsFetchingLocation) {
				// Cancel timeout
				mPositioningTimeout.cancel();
				// Stop listeners.
				mLocationManager.removeUpdates(this);
				// Reset flag
				mIsFetchingLocation = false;
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			// Fixes that arrive after cancelFetchCurrentLocation are ignored.
			if (mIsFetchingLocation) {
				// Count received updates; the first one is taken as the current location.
				mPositioningAttemptCount++;
				// Example: fix 1 is stored; fix 2 replaces it only if its accuracy radius is
				// smaller (15 m beats 40 m); fix 3 completes without being compared.
				if (mPositioningAttemptCount <= 1) {
					mMyLocation = location;
				} else if (mPositioningAttemptCount <= POSITIONING_ATTEMPTS) {
					// Take the next update if it is more accurate.
					if (location.getAccuracy() < mMyLocation.getAccuracy()) {
						mMyLocation = location;
					}
				} else {
					// Enough updates received.
					handleFetchCurrentLocationCompleted();
				}
			}
		}

		/**
		 * A disabled GPS or network provider fails the whole fetch with GPS_NOT_ENABLED.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			// A provider is disabled so updates from it will never occur.
			handleFetchCurrentLocationFailed(PositioningStateListener.GPS_NOT_ENABLED);
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Ignore.
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// A provider went out of service.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				// OUT_OF_SERVICE from either provider also fails the whole fetch with
				// GPS_NOT_ENABLED.
				handleFetchCurrentLocationFailed(PositioningStateListener.GPS_NOT_ENABLED);
			}
		}
	}

}
