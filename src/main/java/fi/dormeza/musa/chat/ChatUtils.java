/*
 * Helpers for the chat screens: the action string that opens a one-to-one chat, a display-name
 * lookup in the phone's contacts, and a process-wide cache of ContactItem objects keyed by phone
 * number. The cache's get and set are synchronized on the class, so they can be called from any
 * thread.
 */
package fi.dormeza.musa.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import fi.dormeza.musa.application.ContactItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat utilities
 */
public class ChatUtils {

	/**
	 * Action of the intent that opens a one-to-one chat
	 */
	public static final String NEUSOFT_SINGLE_CHAT = "fi.dormeza.musa.chat.NEUSOFT_SINGLE_CHAT";

	// Contacts by phone number
	private static final Map<String, ContactItem> mContactItems = new HashMap<String, ContactItem>();

	/**
	 * Returns the address-book name of a number, else the number.
	 * 
	 * @param number Phone number
	 * @param ctx Context
	 * @return Name or number
	 */
	public static String getContactNameFromNumber(String number, Context ctx) {
		String name = null;
		// PhoneLookup matches the number against stored phone numbers; only the first row's
		// display name is read.
		Cursor cursor = ctx.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// Falls back to the number when the cursor is null, has no rows or gives an empty name;
		// e.g. an unknown number "123" returns "123".
		return ((name == null) || (name.length() == 0)) ? number : name;
	}

	/**
	 * Returns the contact kept for a number.
	 * 
	 * @param number Phone number
	 * @return Contact or null
	 */
	public static synchronized ContactItem getContactItem(String number) {
		return mContactItems.get(number);
	}

	/**
	 * Keeps a contact by its phone number.
	 * 
	 * @param item Contact
	 */
	public static synchronized void setContactItem(ContactItem item) {
		// Keyed by getPhoneNumber; a second item with the same number replaces the first.
		mContactItems.put(item.getPhoneNumber(), item);
	}
}
