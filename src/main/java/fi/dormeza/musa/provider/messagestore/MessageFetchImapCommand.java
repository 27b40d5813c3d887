/*
 * Fetches every message of the selected folder whose UID is at least the given one, and parses
 * each raw body into a MimeMessage. The messages are returned with their UIDs in the server's
 * response order. BODY.PEEK leaves the \Seen flag unchanged. The responses are passed to the
 * protocol's handlers before the result check, which throws ProtocolException on a reply that is
 * not OK.
 */
package fi.dormeza.musa.provider.messagestore;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.UID;

import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * IMAP command fetching the whole messages of the selected folder from a UID on
 * (UID FETCH first:*), without marking them seen.
 */
public class MessageFetchImapCommand implements IMAPFolder.ProtocolCommand {

	/**
	 * A fetched message and its UID.
	 */
	public static class Message {
		public MimeMessage mMimeMessage;
		/**
		 * The message's IMAP UID.
		 */
		public long mMessageId;

		Message(MimeMessage mimeMessage, long uid) {
			mMimeMessage = mimeMessage;
			mMessageId = uid;
		}
	}

	private long mFirstUid;

	public MessageFetchImapCommand(long firstUid) {
		mFirstUid = firstUid;
	}

	/**
	 * Runs the command.
	 * 
	 * @return ArrayList of Message
	 */
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		// E.g. first UID 50 in a folder whose highest UID is 42 makes the server return message
		// 42; the UID check below drops it and the list is empty.
		Response[] r = protocol.command("UID FETCH " + mFirstUid + ":* (UID BODY.PEEK[])", null);
		Response response = r[r.length - 1];
		ArrayList<Message> messages = new ArrayList<Message>();
		// Only a successful reply is parsed; otherwise the list stays empty and handleResult below
		// throws.
		if (response.isOK()) {
			for (int i = 0; i < r.length - 1; i++) {
				// Other untagged responses, such as EXISTS or FLAGS, are skipped.
				if (!(r[i] instanceof FetchResponse)) {
					continue;
				}
				FetchResponse fetch = (FetchResponse) r[i];
				UID uid = fetch.getItem(UID.class);
				BODY body = fetch.getItem(BODY.class);
				// "first:*" answers the last message even when its UID is below first
				if (uid == null || body == null || uid.uid < mFirstUid) {
					continue;
				}
				try {
					// The raw bytes are parsed as a complete message with no session; a parse
					// error is rethrown as ProtocolException and ends the whole fetch.
					messages.add(new Message(new MimeMessage(null, body.getByteArrayInputStream()), uid.uid));
				} catch (MessagingException e) {
					throw new ProtocolException(e.getMessage(), e);
				}
			}
		}
		// The handlers see all responses, whether the fetch succeeded or not.
		protocol.notifyResponseHandlers(r);
		protocol.handleResult(response);
		return messages;
	}
}
