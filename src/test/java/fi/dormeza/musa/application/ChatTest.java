/*
 * Robolectric tests of the chat screen as it opens from the home list. Each test starts from a
 * message store holding one exchange with Anna, and an address book with Anna and Bo starred. The
 * list setting is set so that every starred contact is listed, not only RCS users.
 */
package fi.dormeza.musa.application;

import static fi.dormeza.musa.application.HomeTest.ANNA;
import static fi.dormeza.musa.application.HomeTest.BO;
import static fi.dormeza.musa.application.HomeTest.await;
import static fi.dormeza.musa.application.HomeTest.names;
import static fi.dormeza.musa.application.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.R;
import fi.dormeza.musa.chat.ChatSessionActivity;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.provider.messagestore.MessageStoreSyncTest;
import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final MessageStoreSyncTest mStore = new MessageStoreSyncTest();

	@Before
	public void setUp() throws Exception {
		// The store is set up before anything reads it and is torn down after each test.
		mStore.setUp();
		mStore.chat(ANNA, false, "m1", "Hello");
		mStore.chat(ANNA, true, "m2", "Hi Anna");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		HomeTest.addContact("Anna", ANNA, true);
		HomeTest.addContact("Bo", BO, true);
		RcsSettings.getInstance().setShowSiltaContacts(false);
	}

	@After
	public void tearDown() {
		mStore.tearDown();
	}

	/** Texts of the conversation shown, space separated. */
	private static String messages(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.chatMessageList);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Cursor cursor = (Cursor) list.getItemAtPosition(i);
			// Reads the content column of each cursor row that the list adapter serves.
			texts.append(i > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex("content")));
		}
		return texts.toString();
	}

	/** Side of a shown message's row: Gravity.START or END. */
	private static int side(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.chatMessageList);
		// getView with no convertView builds a new row, which must itself be a TextView. The mask
		// keeps START or END together with its relative bit, so the result compares equal to
		// Gravity.START or Gravity.END.
		return ((TextView) list.getAdapter().getView(position, null, list)).getGravity()
				& Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
	}

	private static Activity home(String favorites) throws Exception {
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		// Returns only once the list shows exactly these names, in this order.
		await(() -> names(home).equals(favorites));
		return home;
	}

	/** Taps the favorite on the home and opens the chat it starts. */
	private static Activity chat(Activity home, int position) {
		((ListView) home.findViewById(R.id.contactsListView)).performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Fails unless the tap started a chat with the single-chat action of ChatUtils.
		assertEquals(ChatUtils.NEUSOFT_SINGLE_CHAT, intent.getAction());
		return Robolectric.buildActivity(ChatSessionActivity.class, intent).setup().get();
	}

	@Test
	public void tapOnContactOpensChatWithConversationFromMessageStore() throws Exception {
		final Activity chat = chat(home("Anna Bo"), 0);
		await(() -> messages(chat).equals("Hello Hi Anna"));
		assertEquals("Anna", text(chat, R.id.chatContactName));
		// The message stored with false sits on the start side, and the one with true on the end
		// side.
		assertEquals(Gravity.START, side(chat, 0));
		assertEquals(Gravity.END, side(chat, 1));
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menu_item_share));
		chat.findViewById(R.id.chatShareLocationButton).performClick();
		Intent share = shadowOf(chat).getNextStartedActivity();
		assertEquals("fi.dormeza.musa.filetransfer.FileTransferInitiateActivity", share.getComponent().getClassName());
		// The share menu's location button starts the file transfer screen; the mimetype extra is
		// checked against the exact value 4.
		assertEquals(4, share.getIntExtra("mimetype", 0));
	}

	@Test
	public void favoriteInNationalFormShowsItsConversation() throws Exception {
		mStore.chat("+358501234567", false, "c1", "Moi");
		// The message is stored under +358501234567 but the contact is saved as 0501234567, and
		// the conversation must still be found for that favorite.
		HomeTest.addContact("Cem", "0501234567", true);
		final Activity chat = chat(home("Anna Bo Cem"), 2);
		await(() -> messages(chat).equals("Moi"));
	}

	@Test
	public void messageDeletedLocallyIsNoLongerShown() throws Exception {
		Activity home = home("Anna Bo");
		final Activity chat = chat(home, 0);
		await(() -> messages(chat).equals("Hello Hi Anna"));
		// The message is deleted through RichMessaging while the first chat is open; opening the
		// chat again must read the store anew.
		RichMessaging.getInstance().deleteMessage("m1", null);
		final Activity reopened = chat(home, 0);
		await(() -> messages(reopened).equals("Hi Anna"));
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void tabletOpensChatInRightPaneAndBackClearsSelection() throws Exception {
		mStore.chat(BO, false, "b1", "Hei");
		final Activity home = home("Anna Bo");
		assertEquals(View.VISIBLE, home.findViewById(R.id.chatEmptyView).getVisibility());
		ListView list = (ListView) home.findViewById(R.id.contactsListView);
		// The second tap comes while the first chat syncs
		list.performItemClick(null, 0, 0);
		// Idling once lets the first chat start before the second tap replaces it. The right pane
		// must end on Bo and his message alone.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(null, 1, 1);
		await(() -> messages(home).equals("Hei"));
		assertEquals("Bo", text(home, R.id.chatContactName));
		assertEquals(1, list.getCheckedItemPosition());
		// The first back clears the pane and the list selection; only the second back finishes the
		// home.
		home.onBackPressed();
		assertEquals(View.VISIBLE, home.findViewById(R.id.chatEmptyView).getVisibility());
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
