package fi.dormeza.musa.application;

import java.util.ArrayList;

/**
 * Listener of the favorite contacts of a ContactListObserver
 */
public interface FavoriteContactStatusObserver {

	/**
	 * The favorite contacts were read or their RCS status changed. Called off the main thread.
	 * 
	 * @param contactlist Favorite contacts
	 */
	void favoriteListUpdated(ArrayList<ContactItem> contactlist);

	/**
	 * One favorite contact changed
	 * 
	 * @param item Contact
	 */
	void favoriteContactUpdated(ContactItem item);
}
