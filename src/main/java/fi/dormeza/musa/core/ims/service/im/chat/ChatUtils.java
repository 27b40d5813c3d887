/*
 * Extracts the body text from a CPIM message by splitting it at its first two blank lines and
 * checking that the middle block is the MIME header.
 */
package fi.dormeza.musa.core.ims.service.im.chat;

/**
 * Chat utilities of the IMS core
 */
public class ChatUtils {

	/**
	 * Returns the text of a CPIM message (RFC 3862): the message headers, a blank line, the MIME
	 * headers starting with Content-Type, a blank line, then the text.
	 * 
	 * @param cpim CPIM message
	 * @return Text, null when the message is not CPIM
	 */
	public static String parseCpimMessageText(String cpim) {
		if (cpim == null) {
			return null;
		}
		// Limit 3 keeps blank lines inside the text, and CRLF and bare LF are both accepted. E.g.
		// "From: a\r\n\r\nContent-Type: text/plain\r\n\r\nhi\n\nthere" gives "hi\n\nthere".
		String[] parts = cpim.split("\r?\n\r?\n", 3);
		if (parts.length < 3 || !parts[1].toLowerCase().startsWith("content-type:")) {
			return null;
		}
		return parts[2];
	}
}
