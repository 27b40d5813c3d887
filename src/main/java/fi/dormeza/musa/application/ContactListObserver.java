package fi.dormeza.musa.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.service.api.client.CoreServiceNotAvailableException;
import fi.dormeza.musa.service.api.client.capability.Capabilities;
import fi.dormeza.musa.service.api.client.capability.CapabilityApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the address book (starred contacts are the favorites), keeps the RCS status of each number
 * from the capability answers for the life of the process and tells its observers.
 */
public class ContactListObserver {

	private static final String DTAG = "ContactListObserver";

	private final Context mContext;

	private final CapabilityApi mCapabilityApi;

	private final List<FavoriteContactStatusObserver> mObservers = new CopyOnWriteArrayList<FavoriteContactStatusObserver>();

	// RCS status by number, from the capability answers; the application keeps it
	private final Map<String, Boolean> mRcsStatus;

	private ArrayList<ContactItem> mContacts = new ArrayList<ContactItem>();

	private ArrayList<ContactItem> mFavorites = new ArrayList<ContactItem>();

	private volatile boolean mFetchFinished = false;

	/**
	 * Keeps the RCS status of the numbers whose capabilities arrive
	 */
	private final BroadcastReceiver mCapabilityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Capabilities caps = intent.getParcelableExtra("capabilities");
			String number = intent.getStringExtra("contact");
			boolean rcs = (caps != null) && (caps.isImSessionSupported() || caps.isFileTransferSupported()
					|| caps.isImageSharingSupported() || caps.isVideoSharingSupported() || caps.isGeolocationPushSupported());
			Log.d(DTAG, "capabilities of " + number + ": rcs " + rcs);
			ArrayList<ContactItem> favorites;
			synchronized (ContactListObserver.this) {
				mRcsStatus.put(number, rcs);
				setRcsStatus();
				favorites = new ArrayList<ContactItem>(mFavorites);
			}
			for (FavoriteContactStatusObserver observer : mObservers) {
				observer.favoriteListUpdated(favorites);
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public ContactListObserver(Context context) {
		mContext = context.getApplicationContext();
		mRcsStatus = ((SiltaApplication) mContext).getRcsStatusByNumber();
		mContext.registerReceiver(mCapabilityReceiver, new IntentFilter("fi.dormeza.musa.capability.CONTACT_CAPABILITIES"));
		mCapabilityApi = new CapabilityApi(mContext);
		mCapabilityApi.connectApi();
	}

	/**
	 * Stops listening to capability answers
	 */
	public void destroy() {
		mContext.unregisterReceiver(mCapabilityReceiver);
		mCapabilityApi.disconnectApi();
	}

	public void registerFavoriteContactStatusObserver(FavoriteContactStatusObserver observer) {
		mObservers.add(observer);
	}

	public void unregisterFavoriteContactStatusObserver(FavoriteContactStatusObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * Reads the address book in the background; the observers get the favorites when it is read.
	 * 
	 * @return Favorites read so far
	 */
	public synchronized ArrayList<ContactItem> getFavoriteContactList() {
		new Thread(new Runnable() {
			public void run() {
				fetchContacts();
			}
		}).start();
		return new ArrayList<ContactItem>(mFavorites);
	}

	public synchronized int getFavoriteContactCount() {
		return mFavorites.size();
	}

	public synchronized int getContactCount() {
		return mContacts.size();
	}

	public boolean isContactFetchFinished() {
		return mFetchFinished;
	}

	/**
	 * Requests the capabilities of the favorites; the answers update their RCS status.
	 * 
	 * @return True when requests went out
	 */
	public boolean updateCustomContacts() {
		boolean sent = false;
		ArrayList<ContactItem> favorites;
		synchronized (this) {
			favorites = new ArrayList<ContactItem>(mFavorites);
		}
		for (ContactItem item : favorites) {
			try {
				mCapabilityApi.requestCapabilities(item.getPhoneNumber());
				sent = true;
			} catch (CoreServiceNotAvailableException e) {
				Log.d(DTAG, "updateCustomContacts: core not available");
				break;
			}
		}
		return sent;
	}

	private void fetchContacts() {
		Map<String, ContactItem> contacts = new LinkedHashMap<String, ContactItem>();
		ArrayList<ContactItem> favorites = new ArrayList<ContactItem>();
		Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.STARRED }, null, null, Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContactItem item = contacts.get(cursor.getString(0));
				if (item == null) {
					item = new ContactItem();
					item.setContactId(cursor.getString(0));
					item.setPbName(cursor.getString(1));
					contacts.put(item.getContactId(), item);
					if (cursor.getInt(4) != 0) {
						favorites.add(item);
					}
				}
				ContactPhoneNumbers number = new ContactPhoneNumbers();
				number.setPhoneNumber(cursor.getString(2));
				number.setPrimaryStatus(item.getPhoneNumList().isEmpty());
				number.setPhoneNumberType(Phone.getTypeLabel(mContext.getResources(), cursor.getInt(3), "").toString());
				item.getPhoneNumList().add(number);
			}
			cursor.close();
		}
		for (ContactItem item : contacts.values()) {
			ChatUtils.setContactItem(item);
		}
		synchronized (this) {
			mContacts = new ArrayList<ContactItem>(contacts.values());
			mFavorites = favorites;
			setRcsStatus();
			favorites = new ArrayList<ContactItem>(mFavorites);
		}
		mFetchFinished = true;
		Log.d(DTAG, "fetchContacts: " + contacts.size() + " contacts, " + favorites.size() + " favorites");
		for (FavoriteContactStatusObserver observer : mObservers) {
			observer.favoriteListUpdated(favorites);
		}
	}

	/**
	 * Sets the known RCS status on the contacts by their primary number
	 */
	private void setRcsStatus() {
		for (ContactItem item : mContacts) {
			for (Map.Entry<String, Boolean> status : mRcsStatus.entrySet()) {
				if (PhoneNumberUtils.compare(status.getKey(), item.getPhoneNumber())) {
					item.setRcsContactStatus(status.getValue());
				}
			}
		}
	}
}
