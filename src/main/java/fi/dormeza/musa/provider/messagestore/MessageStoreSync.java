/*
 * Keeps chat history in the local RichMessaging database in step with a remote IMAP message store.
 * It is a singleton. Its public entry points set per-run fields: the target conversation, the
 * group flag, the message to delete and the whole-folder flag. They then call
 * startMessageStoreSync or startMessageStoreFolderSync, which open a store connection, walk the
 * server folders, hand each one to syncFolder or to the deletion helpers, and close the store
 * again. syncFolder fetches messages from a starting UID, parses their headers and bodies into
 * MessageObjects, removes locally deleted ones from the server and writes new items and statuses
 * locally. mIsStarted makes any entry point return at once while a run is flagged.
 */
package fi.dormeza.musa.provider.messagestore;

import android.database.Cursor;

import com.sun.mail.imap.IMAPFolder;

import fi.dormeza.musa.core.ims.service.im.chat.ChatUtils;
import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.DateUtils;
import fi.dormeza.musa.utils.PhoneUtils;
import fi.dormeza.musa.utils.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MessageStoreSync {
	/**
	 * Single shared instance, created lazily by createInstance.
	 */
	private static MessageStoreSync mInstance = null;
	/**
	 * Set for the length of a run and checked first by every entry point. The run methods clear it
	 * before closing the store, and the conversation entry points clear it again in their finally
	 * blocks.
	 */
	private boolean mIsStarted = false; 
	
	/**
	 * Pairs a message's imdn id with its server UID. syncFolder collects these during its header
	 * scan and removes each one from the server and the local store after the scan ends.
	 */
	public class DeleteMessage {
		public String mMessageId = null;
		public long mMessageUid = 0;
		
		DeleteMessage(String messageId, long uid) {
			mMessageId = messageId;
			mMessageUid = uid;
		}
	}
	
	/**
	 * Set by openStore and nulled by closeStore; isOpen needs both this and mDefaultFolder to be
	 * non-null.
	 */
	private Store mStore = null;
	private Folder mDefaultFolder = null;
	/**
	 * Contact number or contribution id of the targeted conversation. When null, every server
	 * folder is synced.
	 */
	private String mConversationFolder = null;
	/**
	 * Message id to delete. When it is null while mIsDeleteMessage is set, the whole conversation
	 * folder is deleted instead.
	 */
	private String mDeleteMessage = null;
	private boolean mIsDeleteMessage = false;
	/**
	 * Chooses contribution-id lookups and group history deletion over contact-based ones.
	 */
	private boolean mIsGroupChat = false;
	/**
	 * When false during a conversation sync, syncFolder fetches only from near the last synced UID
	 * and skips the sync-status bookkeeping.
	 */
	private boolean mSyncWholeFolder = false;
	
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private MessageStoreSync() { }
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized void createInstance() {
		if (mInstance == null)
			mInstance = new MessageStoreSync();
	}
	
	public static MessageStoreSync getInstance() {
		createInstance();
		return mInstance;
	}
	
	/**
	 * Syncs one group chat. startMessageStoreSync lists every server folder and acts only on those
	 * whose name ends in this contribution id. The return above sits outside the try, so a call
	 * refused while a run is flagged does not reset anything.
	 */
	public void startMessageStoreSyncByContributionId(String conversation, boolean syncWholeFolder) {
		if (logger.isActivated()) {
			logger.debug("MessageStoreSync startMessageStoreSync conversation: " + conversation);
		}
		
		if (mIsStarted)
			return;
		
		try {
			mConversationFolder = conversation;
			mSyncWholeFolder = syncWholeFolder;
			mIsGroupChat = true;
			startMessageStoreSync();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			mConversationFolder = null;
			mIsGroupChat = false;
			mIsStarted = false;
		}
	}

	/**
	 * Opens the contact's folder "default/tel:<contact>" directly instead of listing every folder.
	 * mIsGroupChat is left false, so contact-based lookups are used.
	 */
	public void startMessageStoreSyncByContact(String contact, boolean syncWholeFolder) {
		if (logger.isActivated()) {
			logger.debug("MessageStoreSync startMessageStoreSync contact: " + contact);
		}
		
		if (mIsStarted)
			return;
		
		try {
			mSyncWholeFolder = syncWholeFolder;
			mConversationFolder = contact;
			startMessageStoreFolderSync("default/tel:" + contact);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			mConversationFolder = null;
			mIsGroupChat = false;
			mIsStarted = false;
		}
	}
	
	/**
	 * With a message id, removes that message from the conversation's server folder and from the
	 * local store. With a null id, deletes the whole server folder and, once the server confirms,
	 * the local history.
	 */
	public void deleteMessage(String conversation, String messageId, boolean isGroupChat) {
		if (logger.isActivated()) {
			logger.debug("MessageStoreSync deleteMessage conversation: " + conversation + ", messageId: " + messageId);
		}
		
		if (mIsStarted)
			return;
		
		try {
			mIsDeleteMessage = true;
			mConversationFolder = conversation;
			mDeleteMessage = messageId;
			mIsGroupChat = isGroupChat;
			startMessageStoreSync();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			mConversationFolder = null;
			mIsGroupChat = false;
			mIsDeleteMessage = false;
			mDeleteMessage = null;
			mIsStarted = false;
		}
	}
	
	/**
	 * Clears the flag first, so it runs even if a run is still flagged. It uses whatever per-run
	 * fields are set at that moment; with mConversationFolder null it syncs every folder.
	 */
	public void forceMessageStoreSync() {
		mIsStarted = false;
		startMessageStoreSync();
	}

	public void startMessageStoreFolderSync(String folderName) {
		if (mIsStarted)
			return;
		
		mIsStarted = true;
		
		// openStore can leave mStore or mDefaultFolder null, for example when no store URL is set
		// or the connection fails. closeStore then releases whatever was half opened.
		openStore();
		
		if (!isOpen()) {
			mIsStarted = false;
			closeStore();
			return;
		}
		
		try {
			// getFolder does not check that the folder exists; that shows up when syncFolder opens
			// it and throws FolderNotFoundException.
			Folder f = mDefaultFolder.getFolder(folderName);
			syncFolder(f);
		}
		catch(Exception e) {
			// Only a folder missing on the server deletes the local history of the contact held
			// in mConversationFolder; any other failure leaves it for the next sync.
			if (logger.isActivated()) {
				logger.error("MessageStoreSync ", e);
			}
			if (e instanceof FolderNotFoundException)
				deleteChatHistoty(mConversationFolder);
		}
		
		mIsStarted = false;
		closeStore();
	}
	
	/**
	 * Runs a full sync, a conversation sync or a deletion, depending on the per-run fields set by
	 * the entry points.
	 */
	public void startMessageStoreSync() {
		if (mIsStarted)
			return;
		
		mIsStarted = true;
		
		openStore();

		if (!isOpen()) {
			mIsStarted = false;
			closeStore();
			return;
		}
		
		try {
			List<MessageStoreFolder> localFolders = null;
			
			// The local folder list is only loaded for a full sync. Every entry matched by a
			// server folder is taken off the list, and the entries left over afterwards lose their
			// local history.
			if (!mIsDeleteMessage && mConversationFolder == null)
				localFolders = RichMessaging.getInstance().getMessageStoreFolders();
			
			// The IMAP "*" pattern lists folders at every depth under the default folder.
			Folder[] allFolders = mDefaultFolder.list("*");
			
			if (logger.isActivated()) {
				logger.debug("MessageStoreSync allFolders.length: " + allFolders.length);
			}
			
			// isDeleted becomes false only for a conversation sync that is not a deletion. If no
			// server folder is named after the conversation, the local history for it is deleted
			// after the loop.
			boolean isDeleted = true;
			
			if (!mIsDeleteMessage && mConversationFolder != null)
				isDeleted = false;
			
			// Each folder has its own try, so a failure in one folder is logged and the loop goes
			// on to the next.
			for(int i = 0; i < allFolders.length; i++) {
				try {
					// Only the folder named after the conversation, "tel:" and the contact or the
					// contribution id after the last "/", is synced or deleted.
					if (mConversationFolder != null && !mConversationFolder.isEmpty()) {
						// For conversation "12345", both "default/tel:12345" and "default/12345"
						// match. The two tests are needed because "/tel:12345" does not end with
						// "/12345". Every folder that matches is handled.
						if (allFolders[i].getFullName().endsWith("/tel:" + mConversationFolder) || allFolders[i].getFullName().endsWith("/" + mConversationFolder)) {
							isDeleted = true;
							
							if (mIsDeleteMessage) {
								if (mDeleteMessage != null)
									deleteMessagesFromFolder(allFolders[i], mDeleteMessage);
								else {
									// Local history is cleared only when the server reports that
									// the folder was deleted.
									if (deleteFolder(allFolders[i])) {
										if (mIsGroupChat)
											deleteGroupChatHistoty(mConversationFolder);
										else
											deleteChatHistoty(mConversationFolder);
									}
								}
							}
							else
								syncFolder(allFolders[i]);
						}	
					}
					else {
						// Must run before syncFolder so that even a folder whose sync throws
						// counts as present on the server and keeps its local history.
						if (localFolders != null)
							removeFolderFromList(localFolders, allFolders[i].getFullName());
						
						syncFolder(allFolders[i]);
					}
				}
				catch(Exception e) {
					if (logger.isActivated()) {
						logger.error("MessageStoreSync ", e);
					}
				}
			}
			
			if (localFolders != null) {
				if (logger.isActivated()) {
					logger.debug("MessageStoreSync remove folders size: " + localFolders.size());
				}
				
				removeFoldersFromLocalStore(localFolders);
			}
			
			// Reached only in a conversation sync that found no matching server folder, so the
			// local copy of that conversation is removed.
			if (!isDeleted) {
				if (mConversationFolder != null) {
					if (logger.isActivated()) {
						logger.debug("MessageStoreSync delete local history mConversationFolder: " + mConversationFolder);
					}
					
					if (mIsGroupChat)
						deleteGroupChatHistoty(mConversationFolder);
					else
						deleteChatHistoty(mConversationFolder);
				}
			}
		}
		catch(Exception e) {
			if (logger.isActivated()) {
				logger.error("MessageStoreSync ", e);
			}
		}
		
		mIsStarted = false;
		closeStore();
	}
	
	@SuppressWarnings("unchecked")
	private void syncFolder(Folder folder) throws Exception {
		folder.open(Folder.READ_WRITE);
		
		// UID 1 fetches the whole folder. contactSync stays true for a full sync or a whole-folder
		// sync.
		int firstMessageId = 1;
		boolean contactSync = true;
		
		// Example: a last synced UID of 10 fetches from UID 7. A last synced UID of 3 gives 0,
		// which is below 1, so the fetch starts at 3.
		if (mConversationFolder != null && !mSyncWholeFolder) {
			contactSync = false;
			
			if (mIsGroupChat) {
				firstMessageId = RichMessaging.getInstance().getLastSyncUidForContributionId(mConversationFolder);
			}
			else {
				firstMessageId = RichMessaging.getInstance().getLastSyncUidForContact(mConversationFolder);
				
				if (logger.isActivated()) {
					logger.debug("MessageStoreSync mConversationFolder: " + mConversationFolder);
					logger.debug("MessageStoreSync firstUid: " + firstMessageId);
				}
			}

			// Fetch again a few messages before the last synced UID
			if (firstMessageId - 3 >= 1)
				firstMessageId = firstMessageId - 3;	
		}
		
		// doCommand returns the value that MessageFetchImapCommand produces, cast here to its
		// message list.
		ArrayList<MessageFetchImapCommand.Message> messages = (ArrayList<MessageFetchImapCommand.Message>)((IMAPFolder)folder).doCommand(new MessageFetchImapCommand(firstMessageId));

		if (logger.isActivated()) {
			logger.debug("MessageStoreSync folder name: " + folder.getName());
			logger.debug("MessageStoreSync messages count: " + messages.size());
		}
		
		ArrayList<MessageObject> chatMessages = new ArrayList<>();
		ArrayList<DeleteMessage> deleteMessges = new ArrayList<>();
		
		String conversationId = null;
		String contributionId = null;
		String remoteContact = null;
		boolean isGroupChat = false;
		String subject = null;

		// In a group sync the conversation and contribution ids start as the folder's id, and
		// matching headers can overwrite them.
		if (mIsGroupChat && mConversationFolder != null) {
			conversationId = mConversationFolder;
		}

		if (mIsGroupChat && mConversationFolder != null) {
			contributionId = mConversationFolder;
		}
		
		ArrayList<String> participants = new ArrayList<>();
		
		for(int i = 0; i < messages.size(); i++) {
			MessageObject messageObj = new MessageObject();
			messages.get(i).mMimeMessage.getAllHeaderLines();

			long uid = messages.get(i).mMessageId;
			messageObj.setUid(uid);
						
			String content = null;
			
			try {
				String contentType = messages.get(i).mMimeMessage.getContentType();			

				// A CPM session message sets no content. If its body names an Ad-Hoc session,
				// isGroupChat becomes true, and because that variable lives outside the loop it
				// stays true for every later message in the folder.
				if (contentType != null && contentType.equalsIgnoreCase("Application/X-CPM-Session")) {
					
					String data = getUTF8Content(messages.get(i).mMimeMessage);
					
					if (data != null && data.contains("<session-type>Ad-Hoc</session-type>")) {
						isGroupChat = true;
						messageObj.setGroupChat(isGroupChat);
					}
				}
				else {
					content = getContent(messages.get(i).mMimeMessage);
					
					// A body containing the "< file>" marker is stored as an HTTP file transfer
					// item instead of a chat item.
					if (content != null && content.contains("< file>"))
						messageObj.setHttpFileTransfer(true);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			if (isGroupChat)
				messageObj.setGroupChat(isGroupChat);
			
			if (content != null)	{
				// A body that contains the imdn namespace is treated as a delivery report rather
				// than a chat message.
				if (content.toLowerCase().contains("urn:ietf:params:xml:ns:imdn"))
					messageObj.setDeliveryReport(true);
							
				messageObj.setContent(content);
			}
			
			// subject, conversationId and contributionId are declared outside the message loop. A
			// message that lacks one of these headers therefore inherits the last value seen in an
			// earlier message.
			for(Enumeration<Header> e = messages.get(i).mMimeMessage.getAllHeaders(); e.hasMoreElements();) {
				Header h = e.nextElement();

				if (h.getName().equalsIgnoreCase("From")) {
					String from = h.getValue();
					messageObj.setFrom(from);
					
					if (isGroupChat)
						messageObj.addParticipant(from);
				}
				
				if (h.getName().equalsIgnoreCase("To")) {
					String to = h.getValue();
					messageObj.setTo(to);
					
					if (isGroupChat)
						messageObj.addParticipant(to);
				}
				
				if (h.getName().equalsIgnoreCase("Subject"))
					subject = h.getValue();
				
				if (subject != null)
					messageObj.setSubject(subject);
				
				if (h.getName().equalsIgnoreCase("Conversation-ID"))
					conversationId = h.getValue();

				if (conversationId != null)
					messageObj.setConversationID(conversationId);				
				
				if (h.getName().equalsIgnoreCase("Contribution-ID"))
					contributionId = h.getValue();

				if (contributionId != null)
					messageObj.setContributionId(contributionId);				
				
				if (h.getName().equalsIgnoreCase("imdn.Message-ID")) {
					String msgId = h.getValue();
					messageObj.setMessageId(msgId);
					
					// Checked right after the id is set. The message is queued for server and
					// local removal and is kept out of chatMessages below.
					if (messageObj.isMessageLocallyDeleted()) {
						deleteMessges.add(new DeleteMessage(messageObj.getMessageId(), messageObj.getUid()));
						
						if (logger.isActivated()) {
							logger.debug("MessageStoreSync delete message: " + msgId);
						}
					}	
				}
				
				if (h.getName().equalsIgnoreCase("DateTime")) {
    				try {
    					// A date that cannot be decoded leaves the message undated, and the header
    					// scan goes on.
    					messageObj.setDate(new Date(DateUtils.decodeDate(h.getValue())));
    				}
    				catch(Exception e1) {
    					e1.printStackTrace();
    				}
				}

				if (logger.isActivated()) {
					logger.debug("MessageStoreSync h.getName(): " + h.getName());
					logger.debug("MessageStoreSync h.getValue(): " + h.getValue());	
				}
			}
			
			// remoteContact ends up holding the number of the last message added, and the status
			// calls after the loop use it. participants collects distinct remote numbers, leaving
			// out any that contain "group" and the user's own number.
			if (messageObj.hasContent() && !messageObj.isMessageLocallyDeleted()) { 
				chatMessages.add(messageObj);
				
				remoteContact = PhoneUtils.extractNumberFromUri(messageObj.getRemoteContact());
				if (remoteContact != null && !participants.contains(remoteContact)) {
					if (!remoteContact.toLowerCase().contains("group")) {
						String myNumber = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
						if (!remoteContact.equals(myNumber))
							participants.add(remoteContact);	
					}
				}
			}
		}
		
		for(int i = 0; i < deleteMessges.size(); i++) {
			DeleteMessage msg = deleteMessges.get(i);
			
			if (logger.isActivated()) {
				logger.debug("MessageStoreSync delete message: " + msg.mMessageId + ", UID: " + msg.mMessageUid);	
			}
			
			((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(msg.mMessageUid));
			RichMessaging.getInstance().deleteMessage(msg.mMessageId, null);
		}
		
		// Marks the conversation's messages with sync status 1 before the loop below sets status 2
		// on messages found again. The deleteSync call further down runs after that loop on the
		// same key, so this order must be kept.
		if (contactSync) {
			if (isGroupChat) {
				if (contributionId != null)
					RichMessaging.getInstance().setMessagesSyncStatusByContributionId(contributionId, 1);
			}
			else {
				if (remoteContact != null)
					RichMessaging.getInstance().setMessagesSyncStatusByContact(remoteContact, 1);
			}
		}
		
		ArrayList<String> messageStatusList = new ArrayList<>();
		
		// The size is read on every pass because the loop can append to chatMessages.
		for(int i = 0; i < chatMessages.size(); i++) {
			MessageObject msg = chatMessages.get(i);
			
			if (msg.doesMessageIdAlreadyExist()) {
				RichMessaging.getInstance().setMessagesSyncStatus(msg.getMessageId(), 2);
				
				if (msg.isDeliveryReport() && !RichMessaging.getInstance().isIncomingFileTransferSession(msg.getMessageId())) {
					
					// Only statuses 7 and 8 are copied to the stored message's delivery status;
					// any other status leaves it as it is.
					if (msg.getStatus() == 7) {
						RichMessaging.getInstance().setChatMessageDeliveryStatus(msg.getMessageId(), 7);
					}
					else if (msg.getStatus() == 8) {
						RichMessaging.getInstance().setChatMessageDeliveryStatus(msg.getMessageId(), 8);
					}
				}
			}
			else {
				// A delivery report whose message id is not stored yet is appended once to the end
				// of the list, so it is checked again after later messages, which may add that id.
				// messageStatusList stops it from being appended a second time.
				if (msg.isDeliveryReport()) {
					if (msg.getMessageId() != null) {
						if (!messageStatusList.contains(msg.getMessageId())){
							if (logger.isActivated()) {
								logger.debug("MessageStoreSync add delivery object msg id: " + msg.getMessageId());
							}						
							chatMessages.add(msg);
						}
						
						messageStatusList.add(msg.getMessageId());
					}
				}
				else {
					if (msg.isHttpFileTransfer())
						RichMessaging.getInstance().addMessageStoreFileItem(msg);
					else
						RichMessaging.getInstance().addMessageStoreItem(msg, participants);
					
					// Records the server UID, cast to int. The getLastSyncUid lookups return it to
					// start the next incremental fetch.
					RichMessaging.getInstance().setMessagesSyncUid(msg.getMessageId(), (int)msg.getUid());
				}
			}
		}
		
		if (contactSync) {
			if (isGroupChat) {
				if (contributionId != null)
					RichMessaging.getInstance().deleteSyncMessagesByContributionId(contributionId);
			}
			else {
				if (remoteContact != null)
					RichMessaging.getInstance().deleteSyncMessagesByContact(remoteContact);
			}
		}
		
		folder.close(true);
	}
	
	private boolean deleteFolder(Folder folder) throws Exception {
		// The folder stays closed: the server deselects a folder that is deleted while selected.
		Boolean deleted = (Boolean)((IMAPFolder)folder).doCommand(new DeleteFolderImapCommand(folder.getFullName()));
		
		if (logger.isActivated()) {
			logger.debug("deleteFolder folder name: " + folder.getName());
			logger.debug("deleteFolder deleted: " + deleted);
		}
		
		// Returns the Boolean that DeleteFolderImapCommand produces.
		return deleted;
	}
	
	@SuppressWarnings("unchecked")
	private void deleteMessagesFromFolder(Folder folder, String messageId) throws Exception {
		folder.open(Folder.READ_WRITE);
		 
		ArrayList<MessageFetchImapCommand.Message> messages = (ArrayList<MessageFetchImapCommand.Message>)((IMAPFolder)folder).doCommand(new MessageFetchImapCommand(1));
		
		String httpMsgId = RichMessaging.getInstance().getMessagesStringData(messageId, "http_ft_msg_id");

		if (logger.isActivated()) {
			logger.debug("deleteMessagesFromFolder folder name: " + folder.getName());
			logger.debug("deleteMessagesFromFolder messages count: " + messages.size());
			logger.debug("deleteMessagesFromFolder messageId: " + messageId);
			logger.debug("deleteMessagesFromFolder httpMsgId: " + httpMsgId);
		}
		
		for(int i = 0; i < messages.size(); i++) {
			MessageObject messageObj = new MessageObject();
			messages.get(i).mMimeMessage.getAllHeaderLines();
			
			long uid = messages.get(i).mMessageId;
			messageObj.setUid(uid);
						
			String content = null;
			
			try	{
				String contentType = messages.get(i).mMimeMessage.getContentType();

				if (contentType == null || !contentType.equalsIgnoreCase("Application/X-CPM-Session")) {
					content = getContent(messages.get(i).mMimeMessage);
					
					if (content != null && content.contains("< file>"))
						messageObj.setHttpFileTransfer(true);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			if (content != null)	{
				// Here, delivery reports are recognised by their display or delivery notification
				// elements rather than by the imdn namespace.
				if (content.contains("<display-notification>") || content.contains("<delivery-notification>")) {
					messageObj.setDeliveryReport(true);
					messageObj.setContent(content);
				}
				else
					messageObj.setContent(content);
			}
			
			for(Enumeration<Header> e = messages.get(i).mMimeMessage.getAllHeaders(); e.hasMoreElements();) {
				Header h = e.nextElement();
				
				if (h.getName().equalsIgnoreCase("imdn.Message-ID")) {
					String msgId = h.getValue();

					// With a null messageId, every message that carries an imdn id header is
					// deleted.
					if (messageId != null) {
						// For a delivery report, the id that the MessageObject reports replaces
						// the header value before matching, and a known file transfer session
						// switches the matching to the file transfer branch.
						if (messageObj.isDeliveryReport()) {
							msgId = messageObj.getMessageId();

							if (msgId != null) {
								if (RichMessaging.getInstance().isFileTransferSession(msgId))
									messageObj.setHttpFileTransfer(true);
							}
						}
							
						if (messageObj.isHttpFileTransfer()) {							
							if (messageId.equalsIgnoreCase(msgId)) {
								if (logger.isActivated()) {
									logger.debug("deleteMessagesFromFolder delete messageId: " + messageId);	
								}
								((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
								RichMessaging.getInstance().deleteMessage(msgId, null);
							}
							else {
								if (httpMsgId != null && httpMsgId.equalsIgnoreCase(msgId)) {
									if (logger.isActivated()) {
										logger.debug("deleteMessagesFromFolder delete httpMsgId: " + httpMsgId);
									}
									((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
									RichMessaging.getInstance().deleteMessage(httpMsgId, null);
								}
							}
						}
						else {
							if (messageId.equalsIgnoreCase(msgId)) {
								((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
								RichMessaging.getInstance().deleteMessage(msgId, null);
							}
						}
					}
					else {
						((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
						RichMessaging.getInstance().deleteMessage(msgId, null);
					}
				}
			}
		}
		
		folder.close(true);
	}
	
	/**
	 * Returns null when the content cannot be read. Any exception is swallowed, and a multipart
	 * body with no text part also returns null.
	 */
	private String getContent(MimeMessage message) {
		try {
			if (message instanceof MimeMessage) {
				Object contentObject = message.getContent();
				
				if (contentObject instanceof Multipart) {
					BodyPart clearTextPart = null;
			        BodyPart htmlTextPart = null;
					Multipart content = (Multipart)contentObject;
	
					int count = content.getCount();
					// The first text/plain part ends the scan. Without one, the last text/html
					// part seen is used.
					for (int i=0; i<count; i++)	{
						BodyPart part = content.getBodyPart(i);
						if (part.isMimeType("text/plain") || part.isMimeType("text/plain; charset=utf-8")) {
							clearTextPart = part;
							break;
						}
						else if (part.isMimeType("text/html"))
				            htmlTextPart = part;
					}

					if (clearTextPart != null)
						return (String)clearTextPart.getContent();
			        else if (htmlTextPart != null)
			            return (String)htmlTextPart.getContent();
				}
				else if (contentObject instanceof String) {
					// The raw stream is read again as UTF-8 so that the CPIM text can be parsed
					// out. If parsing gives null, the decoded string content is returned instead.
					String cpim = getUTF8Content(message);
					String text = ChatUtils.parseCpimMessageText(cpim);
					
					if (text != null)
						return text;
					else
						return (String)contentObject;
				}
				else {
					try {
						return getUTF8Content(message);
					}
					catch(Exception e) { }
				}
			}
		}
		catch(Exception e) { }
		
		return null;
	}
	
	/**
	 * Reads the whole message stream as UTF-8 in chunks of 1024 chars, null when the stream
	 * cannot be had.
	 */
	public static String getUTF8Content(MimeMessage message) {
		InputStreamReader isr = null;
		
		try {
			isr = new InputStreamReader(message.getInputStream(), Charset.forName("UTF-8"));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}

		if (isr == null)
			return null;

		int charsRead;
		int size = 1024;
		StringBuilder s = new StringBuilder();
		char[] buffer = new char[size];
		
		try {
			while ((charsRead = isr.read(buffer)) != -1) {
			    // copyOf trims each chunk to the chars actually read, so a short final read does
			    // not append stale chars from the previous chunk.
			    s.append(Arrays.copyOf(buffer, charsRead));
			}
		} catch (IOException e) {
			// A read failure keeps and returns the text read up to that point.
			e.printStackTrace();
		}

		return s.toString();
	}
	
	private void closeStore() {
		if (mDefaultFolder != null) {
			try {	
				if (mDefaultFolder.isOpen())
					mDefaultFolder.close(true);
			} catch(MessagingException e1) {
				e1.printStackTrace();
			}
			// Nulling both fields makes isOpen false, and the next run's openStore builds a fresh
			// connection.
			mDefaultFolder = null;
		}

		if (mStore != null) {
			try { mStore.close(); }
			catch(MessagingException e1) { }
			
			mStore = null;
		}
	}
	
	private void openStore() {
		String host;
		String portString;
		int port;
		int index = 0;
			
		host = RcsSettings.getInstance().getMessageStoreUrl();
		
		// With no store URL the fields stay null, so the caller's isOpen check fails and the run
		// ends.
		if (host.length() == 0)
			return;

		port = RcsSettings.getInstance().getDefaultMsrpPort();

		// Text after the last ":" overrides the default port when it parses as an integer.
		// Example: "host:143" gives host "host" and port 143. With a non-numeric suffix the host
		// is still cut there and the default port is kept.
		index = host.lastIndexOf(":");
			
		if (index != -1) {
			portString = host.substring(index + 1);
			try { port = Integer.parseInt(portString); }
			catch(Exception e) { }
			host = host.substring(0, index);
		}
		
		if (logger.isActivated()) {
			logger.debug("MessageStoreSync host: " + host);
			logger.debug("MessageStoreSync port: " + port);	
		}
		
		Properties properties = new Properties(); 
			
		properties.put("mail.store.protocol", "imap");
		properties.put("mail.imap.host", host);
		properties.put("mail.imap.port", Integer.toString(port));
		// With partial fetch turned off, each message body is fetched whole.
		properties.put("mail.imap.partialfetch", "false");
		properties.put("mail.imap.fetchsize", "1600000"); 
		properties.put("mail.imap.starttls.enable", "true");
		
		// The password goes to a store on another machine only over TLS, so a store that does not
		// offer STARTTLS is refused. A store on this machine has no network between to strip it.
		boolean isLocalStore = false;
		// If the host cannot be resolved, isLocalStore stays false, so STARTTLS is required.
		try { isLocalStore = InetAddress.getByName(host).isLoopbackAddress(); }
		catch(Exception e) { }
		properties.put("mail.imap.starttls.required", Boolean.toString(!isLocalStore));
		
		if (logger.isActivated()) {
			properties.put("mail.debug", "true");   
		}

		// A new session each time, so a changed host or port is picked up.
		Session session = Session.getInstance(properties);
			
		try {
			mStore = session.getStore("imap");
			// On a connection failure mStore is kept but mDefaultFolder stays null, so isOpen
			// returns false and the caller closes the store.
			mStore.connect(host, RcsSettings.getInstance().getMessageStoreUserName(), RcsSettings.getInstance().getMessageStoreUserPwd());
			mDefaultFolder = mStore.getDefaultFolder();
		}
		catch(NoSuchProviderException e1) {
			e1.printStackTrace();
		}
		catch(MessagingException e1) {
			e1.printStackTrace();
		}
	}
	
	private void deleteGroupChatHistoty(String contributionId) {
		RichMessaging.getInstance().clearGroupChatHistory(contributionId);
	}
	
	/**
	 * Works on a new thread, so the caller returns before the files and history are gone. The
	 * cursor is closed in finally even if the query or the deletion throws.
	 */
	private void deleteChatHistoty(final String contact) {
		if (logger.isActivated()) {
			logger.debug("deleteChatHistoty contact: " + contact);
		}
		
		Thread t = new Thread() {
			@Override
			public void run() {
				Cursor cursor = null;

				try {
					cursor = RichMessaging.getInstance().getCursorForMessagesByContact(contact);
					
					if (logger.isActivated()) {
						logger.debug("deleteChatHistoty cursor count: " + cursor.getCount());
					}
						
					onDeleteResourcesQueryComplete(cursor, contact);
				}
				catch(Exception e) {
					if (logger.isActivated()) {
						logger.error("MessageStoreManager ", e);
					}
				}
				finally {
					if (cursor != null)
						cursor.close();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Deletes the files each row points to first: the thumbnail, the compressed image and, for
	 * audio/amr rows, the _data file. It then clears the history under the contact's international
	 * number.
	 */
	private void onDeleteResourcesQueryComplete(Cursor cursor, String contact) {
		if (cursor != null) {
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				
				// Get thumbnail file
				String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));																	
				if (thumbnail != null) {
					File file = new File(thumbnail);
					if (file.exists()) {
						file.delete();
					}
				}
				
				// Compressed image
				String filename = cursor.getString(cursor.getColumnIndex("compressed_image"));																	
				if (filename != null) {
			        File file = new File(filename);
			        if (file.exists()) {
			        	file.delete();
			        }
				}
				
				// Get mime type
				String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));																	
				if ((mimeType != null) && mimeType.contains("audio/amr")) {
					// Get filename attribute in order to delete corresponding file 
			        String file = cursor.getString(cursor.getColumnIndex("_data"));																	
			        if (file != null) {
				        File voiceMessageFile = new File(file);
				        if (voiceMessageFile.exists()) {
				        	voiceMessageFile.delete();
				        }
			        }
				}
			}	
		}

		String number = PhoneUtils.formatNumberToInternational(contact);		
		RichMessaging.getInstance().clearHistory(number);
	}
	
	private boolean isOpen() {
		if (mDefaultFolder != null && mStore != null)
			return true;
		
		return false;	
	}
	
	/**
	 * Removes the local folder that the server folder's full name ends in, after the last "/":
	 * "tel:" and the contact, or the contribution id.
	 */
	private void removeFolderFromList(List<MessageStoreFolder> localFolders, String folderName) {
		for(int i = 0; i < localFolders.size(); i++) {
			if (folderName.endsWith("/tel:" + localFolders.get(i).getFolder()) || folderName.endsWith("/" + localFolders.get(i).getFolder())) {
				// Only the first match is removed. The break makes removing by index within the
				// loop harmless.
				localFolders.remove(i);
				break;
			}
		}	
	}
	
	/**
	 * Leftover folders are ones no server folder matched, so their local history is removed: by
	 * contribution id for group chats, otherwise by contact on a background thread.
	 */
	private void removeFoldersFromLocalStore(List<MessageStoreFolder> folders) {
		for(int i = 0; i < folders.size(); i++) {
			if (folders.get(i).isGroupChat())
				deleteGroupChatHistoty(folders.get(i).getFolder());
			else
				deleteChatHistoty(folders.get(i).getFolder());
		}
	}
}
