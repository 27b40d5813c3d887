/*
 * Five capability flags of a contact, passed between components as a Parcelable. writeToParcel
 * writes each flag as an int 1 or 0, and the Parcel constructor reads them back in the same order,
 * so the two must change together. CREATOR lets a Parcel rebuild instances through that
 * constructor.
 */
package fi.dormeza.musa.service.api.client.capability;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Capabilities of a contact; all false until set
 */
public class Capabilities implements Parcelable {

	private boolean mImageSharing = false;

	private boolean mVideoSharing = false;

	private boolean mImSession = false;

	private boolean mFileTransfer = false;

	private boolean mGeolocationPush = false;

	/**
	 * Constructor
	 */
	public Capabilities() {
	}

	/**
	 * Constructor
	 * 
	 * @param source Parcel
	 */
	public Capabilities(Parcel source) {
		// Any value other than 1 reads as false. The read order mirrors writeToParcel, and a flag
		// read out of order would land in the wrong field.
		mImageSharing = source.readInt() == 1;
		mVideoSharing = source.readInt() == 1;
		mImSession = source.readInt() == 1;
		mFileTransfer = source.readInt() == 1;
		mGeolocationPush = source.readInt() == 1;
	}

	public boolean isImageSharingSupported() {
		return mImageSharing;
	}

	public void setImageSharingSupport(boolean supported) {
		mImageSharing = supported;
	}

	public boolean isVideoSharingSupported() {
		return mVideoSharing;
	}

	public void setVideoSharingSupport(boolean supported) {
		mVideoSharing = supported;
	}

	public boolean isImSessionSupported() {
		return mImSession;
	}

	public void setImSessionSupport(boolean supported) {
		mImSession = supported;
	}

	public boolean isFileTransferSupported() {
		return mFileTransfer;
	}

	public void setFileTransferSupport(boolean supported) {
		mFileTransfer = supported;
	}

	public boolean isGeolocationPushSupported() {
		return mGeolocationPush;
	}

	public void setGeolocationPushSupport(boolean supported) {
		mGeolocationPush = supported;
	}

	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mImageSharing ? 1 : 0);
		dest.writeInt(mVideoSharing ? 1 : 0);
		dest.writeInt(mImSession ? 1 : 0);
		dest.writeInt(mFileTransfer ? 1 : 0);
		dest.writeInt(mGeolocationPush ? 1 : 0);
	}

	/**
	 * Android looks up this public static field by name when unparcelling, so it must keep the
	 * name CREATOR.
	 */
	public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
		public Capabilities createFromParcel(Parcel source) {
			return new Capabilities(source);
		}

		public Capabilities[] newArray(int size) {
			return new Capabilities[size];
		}
	};
}
