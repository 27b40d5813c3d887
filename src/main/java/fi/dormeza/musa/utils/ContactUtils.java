/*
 * Looks up numbers in the address book through the contacts provider, using the application
 * context kept by init. init must run before isNumberInAddressBook, or the query hits a null
 * context.
 */
package fi.dormeza.musa.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Contact utilities
 */
public class ContactUtils {

	// Application context, set by init
	private static Context mContext = null;

	/**
	 * Keeps the application context for the address book queries.
	 * 
	 * @param context Context
	 */
	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns true when the number is found in the address book.
	 * 
	 * @param number Phone number
	 * @return Boolean
	 */
	public static boolean isNumberInAddressBook(String number) {
		// Uri.encode escapes the number so that characters such as + or spaces stay within one
		// path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] { PhoneLookup._ID }, null, null, null);
		// A null cursor from the provider counts as not found.
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}
}
