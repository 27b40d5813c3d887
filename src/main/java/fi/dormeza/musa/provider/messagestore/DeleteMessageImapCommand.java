/*
 * Flags one message of the currently selected folder as deleted by UID; the message stays on the
 * server until the folder is expunged.
 */
package fi.dormeza.musa.provider.messagestore;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

/**
 * IMAP command marking a message of the selected folder deleted by its UID
 * (UID STORE uid +FLAGS (\Deleted)); closing the folder with expunge removes it.
 */
public class DeleteMessageImapCommand implements IMAPFolder.ProtocolCommand {
	private long mUid;

	public DeleteMessageImapCommand(long uid) {
		mUid = uid;
	}

	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		Response[] r = protocol.command("UID STORE " + mUid + " +FLAGS (\\Deleted)", null);
		protocol.notifyResponseHandlers(r);
		// handleResult throws if the tagged reply is not OK, so a failed store surfaces as a
		// ProtocolException.
		protocol.handleResult(r[r.length - 1]);
		return null;
	}
}
