/*
 * A mutable holder filled field by field while a message from the message store is read, with
 * logic for delivery reports and direction. For a delivery report, getMessageId and getStatus read
 * the IMDN XML held in the content. isOutgoing compares the From number with the user's IMS user
 * name, and getRemoteContact builds on it. The two stored-message checks build on getMessageId and
 * query RichMessaging on every call, with nothing cached.
 */
package fi.dormeza.musa.provider.messagestore;

import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * A message read from the message store: its headers, its text and what kind of message it is.
 * For a delivery report (IMDN) the message id is the id of the message it reports on.
 */
public class MessageObject {
	/**
	 * The message's IMAP UID, 0 until setUid is called.
	 */
	private long mUid = 0;
	private String mMessageId = null;
	private String mFrom = null;
	private String mTo = null;
	private String mSubject = null;
	private String mConversationId = null;
	private String mContributionId = null;
	private String mContent = null;
	private Date mDate = null;
	private boolean mIsGroupChat = false;
	private boolean mIsHttpFileTransfer = false;
	private boolean mIsDeliveryReport = false;
	/**
	 * Starts empty; addParticipant appends and keeps duplicates.
	 */
	private ArrayList<String> mParticipants = new ArrayList<String>();

	public void setUid(long uid) {
		mUid = uid;
	}

	public long getUid() {
		return mUid;
	}

	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}

	/**
	 * Returns the message id: for a delivery report the id inside its IMDN body.
	 * 
	 * @return Message id
	 */
	public String getMessageId() {
		// Only reports with content are parsed; other messages return the header id.
		if (mIsDeliveryReport && mContent != null) {
			int start = mContent.indexOf("<message-id>");
			int end = mContent.indexOf("</message-id>");
			// Both tags must be present and in order; e.g. "<message-id> abc </message-id>" gives
			// "abc", and a missing closing tag falls back to the header id.
			if (start != -1 && end > start) {
				return mContent.substring(start + "<message-id>".length(), end).trim();
			}
		}
		return mMessageId;
	}

	/**
	 * Returns the status a delivery report gives: 8 displayed, 7 delivered, else 0.
	 * 
	 * @return Status
	 */
	public int getStatus() {
		// Any non-null content is searched, report or not; displayed is tested first, so content
		// naming both gives 8.
		if (mContent != null && mContent.contains("<displayed")) {
			return 8;
		}
		if (mContent != null && mContent.contains("<delivered")) {
			return 7;
		}
		// Also returned for null content.
		return 0;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setTo(String to) {
		mTo = to;
	}

	public void addParticipant(String participant) {
		mParticipants.add(participant);
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setConversationID(String conversationId) {
		mConversationId = conversationId;
	}

	public void setContributionId(String contributionId) {
		mContributionId = contributionId;
	}

	public String getContributionId() {
		return mContributionId;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	public boolean hasContent() {
		return mContent != null;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public Date getDate() {
		return mDate;
	}

	public void setGroupChat(boolean isGroupChat) {
		mIsGroupChat = isGroupChat;
	}

	public boolean isGroupChat() {
		return mIsGroupChat;
	}

	public void setHttpFileTransfer(boolean isHttpFileTransfer) {
		mIsHttpFileTransfer = isHttpFileTransfer;
	}

	public boolean isHttpFileTransfer() {
		return mIsHttpFileTransfer;
	}

	public void setDeliveryReport(boolean isDeliveryReport) {
		mIsDeliveryReport = isDeliveryReport;
	}

	public boolean isDeliveryReport() {
		return mIsDeliveryReport;
	}

	/**
	 * Returns true when the message was sent by the user (RcsSettings ImsUserName).
	 * 
	 * @return Boolean
	 */
	public boolean isOutgoing() {
		String myNumber = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
		// Compares the numbers extracted from both URIs rather than the raw strings.
		return myNumber.equals(PhoneUtils.extractNumberFromUri(mFrom));
	}

	/**
	 * Returns the party that is not the user: To for an outgoing message, else From.
	 * 
	 * @return URI
	 */
	public String getRemoteContact() {
		// E.g. From holds the user's own URI and To holds a contact's, so the result is To.
		return isOutgoing() ? mTo : mFrom;
	}

	/**
	 * Returns true when the message is stored locally.
	 * 
	 * @return Boolean
	 */
	public boolean doesMessageIdAlreadyExist() {
		// Looks up getMessageId, so a delivery report is checked by the id of the message it
		// reports on; this is the same lookup as isMessageLocallyDeleted with the flag false
		// instead of true.
		return RichMessaging.getInstance().isMessageStored(getMessageId(), false);
	}

	/**
	 * Returns true when the message was deleted locally and only its tombstone is left.
	 * 
	 * @return Boolean
	 */
	public boolean isMessageLocallyDeleted() {
		return RichMessaging.getInstance().isMessageStored(getMessageId(), true);
	}
}
