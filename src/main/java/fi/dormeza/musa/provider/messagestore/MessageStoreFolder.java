/*
 * Read-only pair of a conversation key and a group-chat flag, built by
 * RichMessaging.getMessageStoreFolders from one distinct row of the messages table.
 */
package fi.dormeza.musa.provider.messagestore;

/**
 * A local conversation as a message store folder: a contact number, or the contribution id of a
 * group chat.
 */
public class MessageStoreFolder {
	private String mFolder;
	private boolean mIsGroupChat;

	public MessageStoreFolder(String folder, boolean isGroupChat) {
		mFolder = folder;
		mIsGroupChat = isGroupChat;
	}

	public String getFolder() {
		return mFolder;
	}

	public boolean isGroupChat() {
		return mIsGroupChat;
	}
}
