/*
 * A JavaMail protocol command that sends DELETE for one folder and reports whether the server's
 * tagged reply was OK, instead of calling handleResult.
 */
package fi.dormeza.musa.provider.messagestore;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.IMAPProtocol;

/**
 * IMAP command deleting a folder by its full name (DELETE name).
 */
public class DeleteFolderImapCommand implements IMAPFolder.ProtocolCommand {
	private String mName;

	public DeleteFolderImapCommand(String name) {
		mName = name;
	}

	/**
	 * Runs the command.
	 * 
	 * @return Boolean, true when the server deleted the folder
	 */
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		Argument args = new Argument();
		// writeString quotes the name as needed after BASE64MailboxEncoder turns it into IMAP's
		// modified UTF-7 mailbox form.
		args.writeString(BASE64MailboxEncoder.encode(mName));
		Response[] r = protocol.command("DELETE", args);
		protocol.notifyResponseHandlers(r);
		// The last response is the tagged result; a reply that is not OK gives false.
		return Boolean.valueOf(r[r.length - 1].isOK());
	}
}
