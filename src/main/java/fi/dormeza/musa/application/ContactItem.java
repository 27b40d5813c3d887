package fi.dormeza.musa.application;

import android.os.Parcel;
import android.os.Parcelable;

import fi.dormeza.musa.service.api.client.presence.PresenceInfo;

import java.util.ArrayList;

/**
 * A contact as the lists and panels show it: address-book id and name, alias, phone numbers, RCS
 * status and presence.
 */
public class ContactItem implements Parcelable {

	private String mContactId;
	private String mPbName;
	private String mAlias;
	private ArrayList<ContactPhoneNumbers> mPhoneNumList = new ArrayList<ContactPhoneNumbers>();
	private boolean mRcsContactStatus;
	private PresenceInfo mPresenceInfo;
	private int mPresenceRelationship;

	public ContactItem() {
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other Contact to copy
	 */
	public ContactItem(ContactItem other) {
		update(other);
	}

	private ContactItem(Parcel source) {
		mContactId = source.readString();
		mPbName = source.readString();
		mAlias = source.readString();
		source.readTypedList(mPhoneNumList, ContactPhoneNumbers.CREATOR);
		mRcsContactStatus = source.readInt() != 0;
		mPresenceInfo = source.readParcelable(PresenceInfo.class.getClassLoader());
		mPresenceRelationship = source.readInt();
	}

	/**
	 * Copies every value of the given contact into this one.
	 * 
	 * @param other Contact
	 */
	public void update(ContactItem other) {
		mContactId = other.mContactId;
		mPbName = other.mPbName;
		mAlias = other.mAlias;
		mPhoneNumList = new ArrayList<ContactPhoneNumbers>(other.mPhoneNumList);
		mRcsContactStatus = other.mRcsContactStatus;
		mPresenceInfo = other.mPresenceInfo;
		mPresenceRelationship = other.mPresenceRelationship;
	}

	/**
	 * Tells whether the shown name and the RCS status equal those of the given contact; every contact
	 * has the same placeholder icon.
	 * 
	 * @param other Contact
	 * @return Boolean
	 */
	public boolean contactNameAndIconAndRcsStatusEquals(ContactItem other) {
		String name = getPbName();
		return (name == null ? other.getPbName() == null : name.equals(other.getPbName()))
				&& mRcsContactStatus == other.mRcsContactStatus;
	}

	public String getContactId() {
		return mContactId;
	}

	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	public boolean isPbNameSet() {
		return mPbName != null && mPbName.length() > 0;
	}

	/**
	 * Returns the address-book name, else the alias, else the primary number.
	 * 
	 * @return Name to show
	 */
	public String getPbName() {
		if (isPbNameSet()) {
			return mPbName;
		}
		return (mAlias != null) ? mAlias : getPhoneNumber();
	}

	public void setPbName(String name) {
		mPbName = name;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String alias) {
		mAlias = alias;
	}

	public ArrayList<ContactPhoneNumbers> getPhoneNumList() {
		return mPhoneNumList;
	}

	public void setPhoneNumList(ArrayList<ContactPhoneNumbers> numbers) {
		mPhoneNumList = numbers;
	}

	/**
	 * Returns the primary number, else the first one, else null.
	 * 
	 * @return Phone number
	 */
	public String getPhoneNumber() {
		for (ContactPhoneNumbers number : mPhoneNumList) {
			if (number.getPrimaryStatus()) {
				return number.getPhoneNumber();
			}
		}
		return mPhoneNumList.isEmpty() ? null : mPhoneNumList.get(0).getPhoneNumber();
	}

	public boolean getRcsContactStatus() {
		return mRcsContactStatus;
	}

	public void setRcsContactStatus(boolean rcs) {
		mRcsContactStatus = rcs;
	}

	public PresenceInfo getPresenceInfo() {
		return mPresenceInfo;
	}

	public void setPresenceInfo(PresenceInfo info) {
		mPresenceInfo = info;
	}

	public int getPresenceRelationship() {
		return mPresenceRelationship;
	}

	public void setPresenceRelationship(int relationship) {
		mPresenceRelationship = relationship;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mContactId);
		dest.writeString(mPbName);
		dest.writeString(mAlias);
		dest.writeTypedList(mPhoneNumList);
		dest.writeInt(mRcsContactStatus ? 1 : 0);
		dest.writeParcelable(mPresenceInfo, flags);
		dest.writeInt(mPresenceRelationship);
	}

	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
		public ContactItem createFromParcel(Parcel source) {
			return new ContactItem(source);
		}

		public ContactItem[] newArray(int size) {
			return new ContactItem[size];
		}
	};
}
