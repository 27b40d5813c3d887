package fi.dormeza.musa.application;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of a contact: the number, whether it is the primary one, and its type label.
 */
public class ContactPhoneNumbers implements Parcelable {

	private String mPhoneNumber;
	private boolean mPrimaryStatus;
	private String mPhoneNumberType;

	public ContactPhoneNumbers() {
	}

	private ContactPhoneNumbers(Parcel source) {
		mPhoneNumber = source.readString();
		mPrimaryStatus = source.readInt() != 0;
		mPhoneNumberType = source.readString();
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String number) {
		mPhoneNumber = number;
	}

	public boolean getPrimaryStatus() {
		return mPrimaryStatus;
	}

	public void setPrimaryStatus(boolean primary) {
		mPrimaryStatus = primary;
	}

	public String getPhoneNumberType() {
		return mPhoneNumberType;
	}

	public void setPhoneNumberType(String type) {
		mPhoneNumberType = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPhoneNumber);
		dest.writeInt(mPrimaryStatus ? 1 : 0);
		dest.writeString(mPhoneNumberType);
	}

	public static final Parcelable.Creator<ContactPhoneNumbers> CREATOR = new Parcelable.Creator<ContactPhoneNumbers>() {
		public ContactPhoneNumbers createFromParcel(Parcel source) {
			return new ContactPhoneNumbers(source);
		}

		public ContactPhoneNumbers[] newArray(int size) {
			return new ContactPhoneNumbers[size];
		}
	};
}
