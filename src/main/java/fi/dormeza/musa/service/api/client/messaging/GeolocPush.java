/*
 * Read-only value object for a pushed location: a label with coordinates, altitude, expiration and
 * accuracy, all set once in the constructor.
 */
package fi.dormeza.musa.service.api.client.messaging;

/**
 * Geolocation push: a labelled location
 */
public class GeolocPush {

	private String mLabel;

	private double mLatitude;

	private double mLongitude;

	private double mAltitude;

	/**
	 * Stored as given, and nothing here checks its unit or whether it lies in the future.
	 */
	private long mExpiration;

	/**
	 * This is a float, unlike the double coordinates, and the constructor neither validates nor
	 * clamps it.
	 */
	private float mAccuracy;

	/**
	 * Constructor
	 * 
	 * @param label Label
	 * @param latitude Latitude
	 * @param longitude Longitude
	 * @param altitude Altitude
	 * @param expiration Expiration time
	 * @param accuracy Accuracy
	 */
	public GeolocPush(String label, double latitude, double longitude, double altitude, long expiration,
			float accuracy) {
		mLabel = label;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mExpiration = expiration;
		mAccuracy = accuracy;
	}

	public String getLabel() {
		return mLabel;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public long getExpiration() {
		return mExpiration;
	}

	public float getAccuracy() {
		return mAccuracy;
	}
}
