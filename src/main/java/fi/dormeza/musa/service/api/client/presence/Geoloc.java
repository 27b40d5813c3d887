/*
 * Read-only position. PresenceInfo parcels its three doubles in latitude, longitude, altitude
 * order and rebuilds a Geoloc through this constructor.
 */
package fi.dormeza.musa.service.api.client.presence;

/**
 * A geographic position of presence: latitude, longitude and altitude.
 */
public class Geoloc {

	private double mLatitude;
	private double mLongitude;
	private double mAltitude;

	public Geoloc(double latitude, double longitude, double altitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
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
}
