/*
 * Runs MessageStoreSync against a GreenMail IMAP server that each test starts on a free local
 * port, with RcsSettings pointed at it. The helpers fill server folders named
 * "default/tel:<number>" or "default/<contribution id>" with CPIM-wrapped chats and IMDN reports.
 * A test then runs a sync and compares the local RichMessaging history, flattened to one string.
 * Each stored message gets a DateTime one minute after the previous one, and GreenMail numbers
 * UIDs by append order, so both follow the order of the helper calls. Some tests break the
 * connection or the settings to show that a failed sync leaves both sides as they were.
 */
package fi.dormeza.musa.provider.messagestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Robolectric supplies the Android runtime that RcsSettings, RichMessaging and Cursor need.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreSyncTest {

	/**
	 * ME carries the tel: prefix as the IMS identity, while the contacts are bare numbers that the
	 * helpers prefix with "tel:" for folder names and addresses.
	 */
	private static final String ME = "tel:+358409999999";
	private static final String ANNA = "+358401234567";
	private static final String BO = "+358407654321";

	private GreenMail mServer;
	private GreenMailUser mUser;
	private ImapHostManager mImap;
	/**
	 * Minute counter for DateTime values. It starts at 0 in every test because JUnit makes a new
	 * instance per test method.
	 */
	private int mMinute = 0;

	@Before
	public void setUp() {
		mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mServer.start();
		// The user and password must match MessageStoreUser and MessageStorePwd below, or the sync
		// cannot log in.
		mUser = mServer.setUser("rcs", "secret");
		mImap = mServer.getManagers().getImapHostManager();
		RcsSettings settings = RcsSettings.getInstance();
		settings.writeParameter("MessageStoreUrl", "127.0.0.1:" + mServer.getImap().getPort());
		settings.writeParameter("MessageStoreUser", "rcs");
		settings.writeParameter("MessageStorePwd", "secret");
		// The expected direction column (1 when From is ME, 0 otherwise) relies on this identity
		// matching the From headers that chat() writes.
		settings.writeParameter("ImsUserName", ME);
	}

	@After
	public void tearDown() {
		// Stopping the server after each test means the next test starts with an empty store on a
		// new port.
		mServer.stop();
	}

	/** Points the store at a relay to the server that drops the connection when messages are fetched. */
	private ServerSocket relayDroppingFetch() throws Exception {
		// Backlog 5 on the loopback interface with an ephemeral port. The sync connects here
		// instead of to GreenMail.
		ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		RcsSettings.getInstance().writeParameter("MessageStoreUrl", "127.0.0.1:" + relay.getLocalPort());
		// Accept loop: each client gets its own fresh connection to GreenMail and two pump
		// threads, one per direction.
		new Thread(() -> {
			try {
				while (true) {
					Socket client = relay.accept();
					Socket server = new Socket("127.0.0.1", mServer.getImap().getPort());
					// Server replies go through unchanged, so greeting, login and select all work.
					copy(server, client, false);
					// Only the client-to-server direction is filtered, so the session breaks at
					// the first command that contains FETCH.
					copy(client, server, true);
				}
			} catch (IOException e) {
				// The relay is closed
			}
		}).start();
		return relay;
	}

	private static void copy(Socket from, Socket to, boolean dropOnFetch) {
		new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = from.getInputStream().read(buffer)) != -1;) {
					// Each chunk read is decoded as US-ASCII, which fits the text commands of
					// IMAP.
					if (dropOnFetch && new String(buffer, 0, n, StandardCharsets.US_ASCII).contains("FETCH")) {
						// The chunk is dropped instead of forwarded. Closing both sockets below
						// then makes the other pump's read fail, so that thread ends too.
						break;
					}
					to.getOutputStream().write(buffer, 0, n);
				}
			} catch (IOException e) {
				// The other side closed
			}
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// Already closed
			}
		}).start();
	}

	private MailFolder folder(String name) throws Exception {
		MailFolder folder = mImap.getFolder(mUser, name);
		// getFolder gives null for a missing mailbox, so the first put to a name creates it and
		// later puts append to the same mailbox.
		return (folder != null) ? folder : mImap.createMailbox(mUser, name);
	}

	/** Stores a message as the RCS message store keeps it: headers and a CPIM body. */
	private void put(String folder, String from, String to, String id, String type, String text) throws Exception {
		// The first call gives "2014-05-06T10:00:00.000Z", the second "10:01", and so on.
		String date = String.format("2014-05-06T10:%02d:00.000Z", mMinute++);
		// The same header block is written twice: as the outer mail headers, and again inside the
		// body as the CPIM headers. The CPIM block is then followed by a blank line, the inner
		// Content-Type, another blank line and the text.
		String headers = "From: <" + from + ">\r\nTo: <" + to + ">\r\nimdn.Message-ID: " + id + "\r\nDateTime: " + date
				+ "\r\n";
		// Contribution-ID "contrib-7" is the same value that groupChatFolderIsStoredAsGroupChat
		// uses as its folder name.
		append(folder, headers + "Conversation-ID: conv\r\nContribution-ID: contrib-7\r\nContent-Type: text/plain\r\n\r\n"
				+ headers + "\r\nContent-Type: " + type + "\r\n\r\n" + text);
	}

	private void append(String folder, String raw) throws Exception {
		// Parses the raw text with an empty Session and appends it with no flags set.
		folder(folder).appendMessage(new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new Properties()),
				new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))), new jakarta.mail.Flags(), null);
	}

	public void chat(String contact, boolean outgoing, String id, String text) throws Exception {
		// An outgoing chat goes From ME To the contact, and an incoming one the other way round.
		// Both land in the contact's folder.
		put("default/tel:" + contact, outgoing ? ME : "tel:" + contact, outgoing ? "tel:" + contact : ME, id,
				"text/plain", text);
	}

	private void report(String contact, String id, String forId, String status) throws Exception {
		// A report always comes from the contact to ME.
		put("default/tel:" + contact, "tel:" + contact, ME, id, "message/imdn+xml", imdn(forId, status));
	}

	/**
	 * "display" gives <display-notification> with <displayed/>, and any other status gives
	 * <delivered/>. For example, imdn("m2", "delivery") gives
	 * <message-id>m2</message-id><delivery-notification><status><delivered/></status></delivery-notification>.
	 */
	private static String imdn(String forId, String status) {
		return "<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\"><message-id>" + forId + "</message-id><" + status
				+ "-notification><status><" + (status.equals("display") ? "displayed" : "delivered")
				+ "/></status></" + status + "-notification></imdn>";
	}

	/** Local history of a contact: id, direction, sync UID, delivery status and text per message. */
	private static String history(String contact) {
		Cursor c = RichMessaging.getInstance().getCursorForMessagesByContact(contact);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			// One entry per row as "msg_id direction sync_uid delivery_status content;", for
			// example "m2 1 2 7 Hi Anna;".
			s.append(c.getString(c.getColumnIndex("msg_id"))).append(' ').append(c.getInt(c.getColumnIndex("direction")))
					.append(' ').append(c.getInt(c.getColumnIndex("sync_uid"))).append(' ')
					.append(c.getInt(c.getColumnIndex("delivery_status"))).append(' ')
					.append(c.getString(c.getColumnIndex("content"))).append(';');
		}
		c.close();
		return s.toString();
	}

	/** Waits for the history that the sync deletes on its own thread. */
	private static void awaitHistory(String contact, String expected) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 s. The final assert then shows the difference if
		// the history never matched.
		for (int i = 0; i < 100 && !history(contact).equals(expected); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, history(contact));
	}

	private static MessageStoreSync sync() {
		return MessageStoreSync.getInstance();
	}

	@Test
	public void contactSyncStoresMessagesAndDeliveryStatusOnce() throws Exception {
		// UIDs follow append order: m1 1, m2 2, r2 3, m3 4, r1 5, p1 6, then later r3 7 and m4 8.
		chat(ANNA, false, "m1", "Hello");
		chat(ANNA, true, "m2", "Hi Anna");
		report(ANNA, "r2", "m2", "delivery");
		chat(ANNA, true, "m3", "Lunch?");
		// A report that is neither delivered nor displayed leaves the status, a body that is not CPIM is the text
		put("default/tel:" + ANNA, "tel:" + ANNA, ME, "r1", "message/imdn+xml", "<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\">"
				+ "<message-id>m1</message-id><processing-notification><status><processed/></status>"
				+ "</processing-notification></imdn>");
		// Single-part mail with no CPIM headers inside the body. Its DateTime of 10:59 puts it
		// last in the listing.
		append("default/tel:" + ANNA, "From: <tel:" + ANNA + ">\r\nTo: <" + ME + ">\r\nimdn.Message-ID: p1\r\n"
				+ "DateTime: 2014-05-06T10:59:00.000Z\r\nContent-Type: text/plain\r\n\r\nNot CPIM");
		sync().startMessageStoreSyncByContact(ANNA, false);
		// Reports are not listed as messages. m2 shows 7 after r2's delivered report, while m1
		// keeps 0 because r1 is only a processed notification.
		assertEquals("m1 0 1 0 Hello;m2 1 2 7 Hi Anna;m3 1 4 0 Lunch?;p1 0 6 0 Not CPIM;", history(ANNA));
		report(ANNA, "r3", "m3", "display");
		chat(ANNA, false, "m4", "Yes");
		sync().startMessageStoreSyncByContact(ANNA, true);
		// m3 moves to 8 after r3's displayed report, and m4 with UID 8 is added. The rows from the
		// first sync are not duplicated, and m4 is listed before p1 because of their DateTime
		// values.
		assertEquals("m1 0 1 0 Hello;m2 1 2 7 Hi Anna;m3 1 4 8 Lunch?;m4 0 8 0 Yes;p1 0 6 0 Not CPIM;", history(ANNA));
	}

	@Test
	public void fullSyncSyncsEveryFolderAndDropsConversationsGoneFromServer() throws Exception {
		chat(ANNA, false, "m1", "Hello");
		chat(BO, false, "b1", "Hei");
		sync().startMessageStoreSync();
		// The full sync filled Bo's history even though no contact sync was run for him.
		assertEquals("b1 0 1 0 Hei;", history(BO));
		mImap.deleteMailbox(mUser, "default/tel:" + BO);
		chat(ANNA, true, "m2", "Hi");
		sync().startMessageStoreSync();
		// m1 is not stored twice, and the new m2 is fetched.
		assertEquals("m1 0 1 0 Hello;m2 1 2 0 Hi;", history(ANNA));
		// Bo's folder is gone from the server, so his local history is cleared, on another thread.
		awaitHistory(BO, "");
	}

	@Test
	public void numberInsideAnotherNumberIsAConversationOfItsOwn() throws Exception {
		// "+35840123456", a prefix of Anna's number, so its folder name is also a prefix of Anna's
		// folder name.
		String shorter = ANNA.substring(0, ANNA.length() - 1);
		chat(shorter, false, "s1", "Moi");
		chat(ANNA, false, "m1", "Hello");
		sync().startMessageStoreSyncByContact(shorter, false);
		sync().startMessageStoreSyncByContact(ANNA, false);
		// Only the conversation whose folder is gone from the server loses its history
		mImap.deleteMailbox(mUser, "default/tel:" + shorter);
		sync().startMessageStoreSync();
		awaitHistory(shorter, "");
		assertEquals("m1 0 1 0 Hello;", history(ANNA));
		chat(shorter, false, "s2", "Hei");
		// A null message id removes the whole conversation folder on the server, and only the
		// folder whose name matches exactly.
		sync().deleteMessage(shorter, null, false);
		assertNull(mImap.getFolder(mUser, "default/tel:" + shorter));
		assertNotNull(mImap.getFolder(mUser, "default/tel:" + ANNA));
	}

	@Test
	public void contactSyncDropsHistoryOnlyWhenFolderIsGone() throws Exception {
		chat(ANNA, false, "m1", "Hello");
		chat(BO, false, "b1", "Hei");
		sync().startMessageStoreSyncByContact(ANNA, false);
		sync().startMessageStoreSyncByContact(BO, false);
		String url = RcsSettings.getInstance().getMessageStoreUrl();
		// From here the sync connects through the relay, so its session breaks when it fetches
		// messages.
		ServerSocket relay = relayDroppingFetch();
		sync().startMessageStoreSyncByContact(ANNA, false);
		// Closing the relay ends its accept loop, and restoring the URL sends the next sync
		// straight to GreenMail.
		relay.close();
		RcsSettings.getInstance().writeParameter("MessageStoreUrl", url);
		mImap.deleteMailbox(mUser, "default/tel:" + BO);
		sync().startMessageStoreSyncByContact(BO, false);
		awaitHistory(BO, "");
		assertEquals("m1 0 1 0 Hello;", history(ANNA));
	}

	@Test
	public void groupChatFolderIsStoredAsGroupChat() throws Exception {
		// Session-info message (Application/X-CPM-Session, Ad-Hoc) placed first in the group
		// folder, ahead of the chat message g1.
		append("default/contrib-7", "From: <sip:conference@example.com>\r\nTo: <" + ME
				+ ">\r\nContent-Type: Application/X-CPM-Session\r\n\r\n<session-type>Ad-Hoc</session-type>");
		put("default/contrib-7", "tel:" + ANNA, "sip:group@example.com", "g1", "text/plain", "Hello all");
		sync().startMessageStoreSyncByContributionId("contrib-7", true);
		StringBuilder folders = new StringBuilder();
		// Exactly one local folder is expected: "contrib-7", marked as a group chat.
		for (MessageStoreFolder f : RichMessaging.getInstance().getMessageStoreFolders()) {
			folders.append(f.getFolder()).append(' ').append(f.isGroupChat());
		}
		assertEquals("contrib-7 true", folders.toString());
		// Anna's message in the group is not filed under her one-to-one history.
		assertEquals("", history(ANNA));
	}

	@Test
	public void deleteMessageThenConversation() throws Exception {
		chat(ANNA, false, "m1", "Hello");
		chat(ANNA, true, "m2", "Hi");
		sync().startMessageStoreSyncByContact(ANNA, false);
		// Removes one server message: the folder keeps only m2 (count 1), and m1 is no longer
		// stored locally.
		sync().deleteMessage(ANNA, "m1", false);
		assertEquals(1, folder("default/tel:" + ANNA).getMessageCount());
		assertFalse(RichMessaging.getInstance().isMessageStored("m1", false));
		sync().deleteMessage(ANNA, null, false);
		assertNull(mImap.getFolder(mUser, "default/tel:" + ANNA));
		// The whole folder goes from the server, and the local history is cleared on another
		// thread.
		awaitHistory(ANNA, "");
	}

	@Test
	public void messageDeletedLocallyIsDeletedOnServerBySync() throws Exception {
		chat(ANNA, false, "m1", "Hello");
		chat(ANNA, true, "m2", "Hi");
		sync().startMessageStoreSyncByContact(ANNA, false);
		// Deletes m1 locally only. The server still has both messages until the next sync.
		RichMessaging.getInstance().deleteMessage("m1", null);
		sync().startMessageStoreSyncByContact(ANNA, true);
		// The sync removed m1 from the server as well and did not fetch it back.
		assertEquals(1, folder("default/tel:" + ANNA).getMessageCount());
		assertEquals("m2 1 2 0 Hi;", history(ANNA));
	}

	@Test
	public void unreachableStoreChangesNothing() throws Exception {
		chat(ANNA, false, "m1", "Hello");
		sync().startMessageStoreSyncByContact(ANNA, false);
		// m2 exists only on the server, so a working sync would add it to the history.
		chat(ANNA, false, "m2", "Hi");
		String url = RcsSettings.getInstance().getMessageStoreUrl();
		String[][] failures = { { "MessageStoreUrl", "" }, { "MessageStorePwd", "wrong" } };
		for (String[] failure : failures) {
			// Each pass restores the working URL and password first, then breaks exactly one of
			// them.
			RcsSettings.getInstance().writeParameter("MessageStoreUrl", url);
			RcsSettings.getInstance().writeParameter("MessageStorePwd", "secret");
			RcsSettings.getInstance().writeParameter(failure[0], failure[1]);
			sync().startMessageStoreSyncByContact(ANNA, true);
			sync().startMessageStoreSync();
			sync().deleteMessage(ANNA, null, false);
			// Neither sync fetched m2, and the conversation delete removed nothing locally.
			assertEquals("m1 0 1 0 Hello;", history(ANNA));
			// Both messages are still on the server, so the failed delete left the folder in
			// place.
			assertEquals(2, folder("default/tel:" + ANNA).getMessageCount());
		}
	}
}
