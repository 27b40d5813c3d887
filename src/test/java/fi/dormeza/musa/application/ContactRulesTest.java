package fi.dormeza.musa.application;

import static fi.dormeza.musa.application.HomeTest.ANNA;
import static fi.dormeza.musa.application.HomeTest.BO;
import static fi.dormeza.musa.application.HomeTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.R;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private final ArrayList<ContactItem> mFavorites = new ArrayList<ContactItem>();

	private static ContactItem contact(String name, String number, boolean rcs) {
		ContactItem item = new ContactItem();
		item.setPbName(name);
		ContactPhoneNumbers phone = new ContactPhoneNumbers();
		phone.setPhoneNumber(number);
		item.setPhoneNumList(new ArrayList<ContactPhoneNumbers>(Arrays.asList(phone)));
		item.setRcsContactStatus(rcs);
		return item;
	}

	private static String filter(final ContactsListAdapter adapter, int flags, String query) throws Exception {
		final int[] count = { -1 };
		adapter.setContactListFilterFlags(flags);
		adapter.getFilter().filter(query, c -> count[0] = c);
		await(() -> count[0] == adapter.getCount());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(i > 0 ? " " : "").append(adapter.getItem(i).getPbName());
		}
		return names.toString();
	}

	@Test
	public void filterFlagsAndQuery() throws Exception {
		ContactsListAdapter adapter = new ContactsListAdapter(mApp, R.layout.contact_item,
				new ArrayList<ContactItem>(Arrays.asList(contact("Anna", ANNA, true), contact("Bo", BO, false))), false);
		assertEquals("Anna", filter(adapter, 2, ""));
		assertEquals("Bo", filter(adapter, 4, ""));
		assertEquals("Anna Bo", filter(adapter, 6, ""));
		assertEquals("Bo", filter(adapter, 6, "BO"));
		assertEquals("Anna", filter(adapter, 6, "4567"));
		assertEquals("", filter(adapter, 2, "bo"));
	}

	private boolean capabilities(boolean fileTransfer, boolean geoloc) {
		Capabilities caps = new Capabilities();
		caps.setFileTransferSupport(fileTransfer);
		caps.setGeolocationPushSupport(geoloc);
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
		await(() -> observer.isContactFetchFinished() && mFavorites.size() == 1);
		assertEquals(false, mFavorites.get(0).getRcsContactStatus());
		assertEquals(true, capabilities(true, false));
		assertEquals(false, capabilities(false, false));
		assertEquals(true, capabilities(false, true));
		observer.destroy();
	}
}
