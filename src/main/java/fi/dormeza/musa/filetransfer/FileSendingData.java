/*
 * Carries one outgoing file or location send between Android components as a Parcelable. The first
 * public constructor describes a plain file: the location flag is false and the geolocation fields
 * keep their zero or empty defaults. The second describes a location send, with the flag true and
 * the geolocation values filled in. writeToParcel and the Parcel constructor must write and read
 * the same fields in the same order, and CREATOR uses that constructor to rebuild instances.
 * getGeolocPush turns the stored location fields back into a GeolocPush only for location sends.
 */
package fi.dormeza.musa.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

import fi.dormeza.musa.service.api.client.messaging.GeolocPush;

/**
 * FileSendingData wrapper class for File Transfer
 */
public class FileSendingData implements Parcelable {

	/**
	 * Remote contact URI
	 */
	private String mContact = null;

	/**
	 * File name
	 */
	private String mFileName = null;

	/**
	 * Compress file name
	 */
	private String mCompressedFile = null;
	
	/**
	 * Location file flag
	 */
	private boolean mLocationFile = false;

	/**
	 * File transfer session Id
	 */
	private String mSessionId = "";

	/**
	 * Group chat
	 */
	private boolean mGroupChat = false;
	   
  /**
   * Geolocation push label
   */
  private String label = "";

  /**
   * Latitude
   */
  private double latitude = 0;

  /**
   * Longitude
   */
  private double longitude = 0;

  /**
   * Altitude
   */
  private double altitude = 0;

  /**
   * Expiration
   */
  private long expiration = 0;

  /**
   * Accuracy
   */
  private float accuracy = 0;

	/**
	 * Constructor.
	 * 
	 * @param source Parcelable object to construct
	 */
	public FileSendingData(Parcel source) {
		mContact = source.readString();
 		mFileName = source.readString();
		mCompressedFile = source.readString();
		// Booleans travel as ints, 1 for true and 0 for false. Each read here must match
		// writeToParcel in both position and type: contact, file name, compressed name, flag,
		// label, latitude, longitude, altitude, expiration, accuracy, session id, group chat.
		mLocationFile = source.readInt() == 1;
  	label = source.readString();
		latitude = source.readDouble();
		longitude = source.readDouble();
  	altitude = source.readDouble();
		expiration = source.readLong();
  	accuracy = source.readFloat();
		mSessionId = source.readString();
		mGroupChat = source.readInt() == 1;
	 }

	/**
	 * Constructor.
	 * 
	 * @param contact
	 * @param filename
	 * @param compressedfilename
	 * @param groupchat
	 * @param sessionId
	 */
	public FileSendingData(String contact, String filename, String compressedfilename, boolean groupchat, String sessionId) {
		mContact = contact;
		mGroupChat = groupchat;
		mFileName = filename;
		// A null compressed name becomes "", so plain-file entries built here return "" rather
		// than null from getCompressedFileName.
		if (compressedfilename != null) {
			mCompressedFile = compressedfilename;
		}
		else {
			mCompressedFile = "";
		}
		mLocationFile = false;
		// A null sessionId leaves the "" default in place; the contact and file name are stored
		// without any null check.
		if (sessionId != null) {
			mSessionId = sessionId;
		}
	}
	
	/**
	 * The compressed name is always "" here and the location flag is set. Unlike the plain-file
	 * constructor, sessionId is stored as given, even when it is null.
	 */
	public FileSendingData(String contact, String fileName, String label, double latitude, 
      double longitude, double altitude, long expiration, float accuracy, boolean isGroupChat, String sessionId) {
    mContact = contact;    
    mFileName = fileName;
    mCompressedFile = "";
    mLocationFile = true;
    this.label = label;
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.expiration = expiration;
    this.accuracy = accuracy;
    mGroupChat = isGroupChat;
    mSessionId = sessionId;
  }	
	

	public String getContact() {
		return mContact;
	}

	public String getSessionId() {
		return mSessionId;
	}
	
	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public String getFileName() {
		return mFileName;
	}
	
	public String getCompressedFileName() {
		return mCompressedFile;
	}

	public boolean isLocationFile() {
		return mLocationFile;
	}
  	
	public GeolocPush getGeolocPush() {
	  // Builds a new GeolocPush on each call from the stored fields. For a plain file it returns
	  // null, even though the zeroed fields still exist.
	  return mLocationFile ? new GeolocPush(label, latitude, longitude, altitude, expiration, accuracy) : null;
	}
	
	public boolean isGroupChat() {
		return mGroupChat;
	}
	
	public void setGroupChat(boolean mGroupChat) {
		this.mGroupChat = mGroupChat;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Any field added here must also be read at the same position in the Parcel constructor.
	 * Otherwise every later value is read from the wrong slot.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mContact);
		dest.writeString(mFileName);
		dest.writeString(mCompressedFile);
		dest.writeInt(mLocationFile ? 1 : 0);
    dest.writeString(label);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeDouble(altitude);
    dest.writeLong(expiration);
    dest.writeFloat(accuracy);
		dest.writeString(mSessionId);
		dest.writeInt(mGroupChat ? 1 : 0);
	}

	/**
	 * Android unparcels through this static field, and each instance it creates is produced by the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<FileSendingData> CREATOR = new Parcelable.Creator<FileSendingData>() {
		public FileSendingData createFromParcel(Parcel source) {
			return new FileSendingData(source);
		}

		public FileSendingData[] newArray(int size) {
			return new FileSendingData[size];
		}
	};
}
