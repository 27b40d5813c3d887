package fi.dormeza.musa.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Chat utilities
 */
public class ChatUtils {

	/**
	 * Returns the address-book name of a number, else the number.
	 * 
	 * @param number Phone number
	 * @param ctx Context
	 * @return Name or number
	 */
	public static String getContactNameFromNumber(String number, Context ctx) {
		String name = null;
		Cursor cursor = ctx.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return ((name == null) || (name.length() == 0)) ? number : name;
	}
}
