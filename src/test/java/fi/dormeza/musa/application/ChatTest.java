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
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.R;
import fi.dormeza.musa.chat.ChatSessionActivity;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.provider.messagestore.MessageStoreSyncTest;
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
			texts.append(i > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex("content")));
		}
		return texts.toString();
	}

	private static Activity home() throws Exception {
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		await(() -> names(home).equals("Anna Bo"));
		return home;
	}

	@Test
	public void tapOnContactOpensChatWithConversationFromMessageStore() throws Exception {
		Activity home = home();
		ListView list = (ListView) home.findViewById(R.id.contactsListView);
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatUtils.NEUSOFT_SINGLE_CHAT, intent.getAction());
		final Activity chat = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup().get();
		await(() -> messages(chat).equals("Hello Hi Anna"));
		assertEquals("Anna", text(chat, R.id.chatContactName));
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menu_item_share));
		chat.findViewById(R.id.chatShareLocationButton).performClick();
		Intent share = shadowOf(chat).getNextStartedActivity();
		assertEquals("fi.dormeza.musa.filetransfer.FileTransferInitiateActivity", share.getComponent().getClassName());
		assertEquals(4, share.getIntExtra("mimetype", 0));
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void tabletOpensChatInRightPaneAndBackClearsSelection() throws Exception {
		final Activity home = home();
		assertEquals(View.VISIBLE, home.findViewById(R.id.chatEmptyView).getVisibility());
		ListView list = (ListView) home.findViewById(R.id.contactsListView);
		list.performItemClick(null, 0, 0);
		await(() -> messages(home).equals("Hello Hi Anna"));
		assertEquals("Anna", text(home, R.id.chatContactName));
		assertEquals(0, list.getCheckedItemPosition());
		home.onBackPressed();
		assertEquals(View.VISIBLE, home.findViewById(R.id.chatEmptyView).getVisibility());
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
