/*
 * Presence data of a contact passed as a Parcelable: free text and an optional Geoloc.
 * writeToParcel writes the text, then a 1 or 0 marker, then the three coordinates only when a
 * geoloc exists. The private Parcel constructor reads the same sequence back.
 */
package fi.dormeza.musa.service.api.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Presence information of a contact: free text and geoloc.
 */
public class PresenceInfo implements Parcelable {

	private String mFreetext;
	private Geoloc mGeoloc;

	public PresenceInfo() {
	}

	private PresenceInfo(Parcel source) {
		mFreetext = source.readString();
		// The marker keeps a null geoloc null after unparcelling, because without it the reader
		// could not tell whether three doubles follow.
		if (source.readInt() != 0) {
			mGeoloc = new Geoloc(source.readDouble(), source.readDouble(), source.readDouble());
		}
	}

	public String getFreetext() {
		return mFreetext;
	}

	public void setFreetext(String freetext) {
		mFreetext = freetext;
	}

	public Geoloc getGeoloc() {
		return mGeoloc;
	}

	public void setGeoloc(Geoloc geoloc) {
		mGeoloc = geoloc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFreetext);
		dest.writeInt(mGeoloc != null ? 1 : 0);
		if (mGeoloc != null) {
			dest.writeDouble(mGeoloc.getLatitude());
			dest.writeDouble(mGeoloc.getLongitude());
			dest.writeDouble(mGeoloc.getAltitude());
		}
	}

	public static final Parcelable.Creator<PresenceInfo> CREATOR = new Parcelable.Creator<PresenceInfo>() {
		public PresenceInfo createFromParcel(Parcel source) {
			return new PresenceInfo(source);
		}

		public PresenceInfo[] newArray(int size) {
			return new PresenceInfo[size];
		}
	};
}
