/*
 * Checks that a favorite's RCS status follows the capabilities broadcast for its number. The
 * observer lists the one starred contact. Each broadcast is delivered by idling the main looper
 * and updates the copy kept in mFavorites.
 */
package fi.dormeza.musa.application;

import static fi.dormeza.musa.application.HomeTest.ANNA;
import static fi.dormeza.musa.application.HomeTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.service.api.client.capability.Capabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Filled by favoriteListUpdated; capabilities reads its first entry.
	 */
	private final ArrayList<ContactItem> mFavorites = new ArrayList<ContactItem>();

	private boolean capabilities(boolean fileTransfer) {
		Capabilities caps = new Capabilities();
		caps.setFileTransferSupport(fileTransfer);
		// Sent with a tel: URI in international form while the contact is saved as "040 123 4567",
		// so the assertions also cover matching the two forms.
		mApp.sendBroadcast(new Intent("fi.dormeza.musa.capability.CONTACT_CAPABILITIES").putExtra("contact", "tel:" + ANNA)
				.putExtra("capabilities", caps));
		shadowOf(Looper.getMainLooper()).idle();
		return mFavorites.get(0).getRcsContactStatus();
	}

	@Test
	public void rcsStatusFromCapabilities() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		HomeTest.addContact("Anna", "040 123 4567", true);
		ContactListObserver observer = new ContactListObserver(mApp);
		observer.registerFavoriteContactStatusObserver(new FavoriteContactStatusObserver() {
			public void favoriteListUpdated(ArrayList<ContactItem> contactlist) {
				mFavorites.clear();
				mFavorites.addAll(contactlist);
			}

			public void favoriteContactUpdated(ContactItem item) {
			}
		});
		observer.getFavoriteContactList();
		// Waits for the fetch to finish and for the list callback to bring the single favorite.
		await(() -> observer.isContactFetchFinished() && mFavorites.size() == 1);
		assertEquals(false, mFavorites.get(0).getRcsContactStatus());
		// With file transfer support the status is true, and without it the status turns false
		// again.
		assertEquals(true, capabilities(true));
		assertEquals(false, capabilities(false));
		observer.destroy();
	}
}
