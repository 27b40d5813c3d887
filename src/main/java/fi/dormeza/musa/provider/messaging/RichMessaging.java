/*
 * Keeps chat and file-transfer rows in one SQLite table and answers the queries a message store
 * sync needs. One-to-one rows are keyed by contact and group rows by contribution_id with
 * group_chat = 1, so every per-conversation query also filters on that flag. The sync can read the
 * highest sync_uid of a conversation, set sync_status or sync_uid on rows, insert rows read from
 * the store through addItem, and then delete rows still at sync status 1. All access goes through
 * the writable database of one helper owned by the singleton, so createInstance must run before
 * getInstance returns anything but null.
 */
package fi.dormeza.musa.provider.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fi.dormeza.musa.provider.messagestore.MessageObject;
import fi.dormeza.musa.provider.messagestore.MessageStoreFolder;
import fi.dormeza.musa.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local chat history: chat messages and file transfers in one SQLite table. A message deleted
 * locally leaves a tombstone row (deleted = 1) until the message store sync has deleted the
 * server copy.
 */
public class RichMessaging {

	// Logger
	private static final String DTAG = "RichMessaging";

	private static final String DATABASE_NAME = "rich_messaging.db";
	private static final String TABLE = "messages";

	// Directions
	public static final int INCOMING = 0;
	/**
	 * These are the values of the direction column: addItem maps isOutgoing to them, and
	 * isIncomingFileTransferSession binds INCOMING as a string argument.
	 */
	public static final int OUTGOING = 1;

	// Current instance
	private static RichMessaging mInstance = null;

	private SQLiteOpenHelper mHelper;

	/**
	 * Creates the singleton instance.
	 * 
	 * @param context Application context
	 */
	public static synchronized void createInstance(Context context) {
		mInstance = new RichMessaging(context);
	}

	/**
	 * Returns the singleton instance created by createInstance.
	 * 
	 * @return Instance
	 */
	public static RichMessaging getInstance() {
		return mInstance;
	}

	private RichMessaging(Context context) {
		// The helper uses version 1 with an empty onUpgrade, and onCreate runs only when the
		// database file does not exist yet, so an existing file keeps the columns it was created
		// with.
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// group_chat, file_transfer and deleted hold 0 or 1. date holds epoch
				// milliseconds, or 0 when unknown. The sync_uid default of 0 is what
				// getLastSyncUid lifts to 1.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, "
						+ "contact TEXT, contribution_id TEXT, group_chat INTEGER DEFAULT 0, "
						+ "file_transfer INTEGER DEFAULT 0, direction INTEGER, content TEXT, date INTEGER, "
						+ "delivery_status INTEGER DEFAULT 0, sync_uid INTEGER DEFAULT 0, sync_status INTEGER DEFAULT 0, "
						+ "deleted INTEGER DEFAULT 0, thumbnail TEXT, compressed_image TEXT, mime_type TEXT, "
						+ "_data TEXT, http_ft_msg_id TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private SQLiteDatabase db() {
		return mHelper.getWritableDatabase();
	}

	/**
	 * Sets one integer column on every row that matches. For example, setMessagesSyncStatus("m1",
	 * 2) runs UPDATE messages SET sync_status = 2 WHERE msg_id = 'm1', which touches every row
	 * with that id, because msg_id has no unique constraint.
	 */
	private void update(String column, int value, String where, String... args) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db().update(TABLE, values, where, args);
	}

	/**
	 * Lists the local conversations: contact numbers and group chat contribution ids.
	 * 
	 * @return Folders
	 */
	public List<MessageStoreFolder> getMessageStoreFolders() {
		List<MessageStoreFolder> folders = new ArrayList<MessageStoreFolder>();
		// CASE picks the key of each row: contribution_id for group rows, contact otherwise.
		// DISTINCT over the key and the flag then gives one folder per conversation. Tombstones
		// count too, since deleted is not filtered, and a row with a null key yields a folder with
		// a null name.
		Cursor cursor = db().rawQuery("SELECT DISTINCT CASE group_chat WHEN 1 THEN contribution_id ELSE contact END, "
				+ "group_chat FROM " + TABLE, null);
		while (cursor.moveToNext()) {
			folders.add(new MessageStoreFolder(cursor.getString(0), cursor.getInt(1) == 1));
		}
		cursor.close();
		return folders;
	}

	private int getLastSyncUid(String where, String arg) {
		// MAX over no rows is NULL, which IFNULL turns into 0, and Math.max then lifts it to 1. A
		// conversation with sync_uid 7 and 12 gives 12, and an unsynced one gives 1.
		long uid = DatabaseUtils.longForQuery(db(), "SELECT IFNULL(MAX(sync_uid), 0) FROM " + TABLE + " WHERE " + where,
				new String[] { arg });
		return (int) Math.max(uid, 1);
	}

	/**
	 * Returns the highest message store UID synced for a group chat, 1 when none.
	 */
	public int getLastSyncUidForContributionId(String contributionId) {
		return getLastSyncUid("contribution_id = ? AND group_chat = 1", contributionId);
	}

	/**
	 * Returns the highest message store UID synced for a contact, 1 when none.
	 */
	public int getLastSyncUidForContact(String contact) {
		// The contact is passed through PhoneUtils.formatNumberToInternational before it is
		// matched against the contact column.
		return getLastSyncUid("contact = ? AND group_chat = 0", PhoneUtils.formatNumberToInternational(contact));
	}

	/**
	 * Returns true when a message with the id is stored: as a tombstone (deleted) or not.
	 */
	public boolean isMessageStored(String msgId, boolean deleted) {
		// A null id returns false without a query. deleted selects which kind of row counts, so an
		// id that has both a live row and a tombstone answers true for either flag.
		return msgId != null && DatabaseUtils.queryNumEntries(db(), TABLE, "msg_id = ? AND deleted = ?",
				new String[] { msgId, deleted ? "1" : "0" }) > 0;
	}

	/**
	 * Deletes a message, leaving its tombstone.
	 * 
	 * @param msgId Message id
	 * @param contact Contact of the message, null for any
	 */
	public void deleteMessage(String msgId, String contact) {
		Log.d(DTAG, "deleteMessage " + msgId);
		ContentValues values = new ContentValues();
		// Clearing the content drops the text but keeps the row with its msg_id and sync fields
		// for the sync to act on. If no row matches, nothing changes.
		values.put("deleted", 1);
		values.putNull("content");
		if (contact == null) {
			db().update(TABLE, values, "msg_id = ?", new String[] { msgId });
		} else {
			db().update(TABLE, values, "msg_id = ? AND contact = ?", new String[] { msgId, contact });
		}
	}

	public void setMessagesSyncStatusByContributionId(String contributionId, int status) {
		update("sync_status", status, "contribution_id = ? AND group_chat = 1", contributionId);
	}

	public void setMessagesSyncStatusByContact(String contact, int status) {
		update("sync_status", status, "contact = ? AND group_chat = 0", contact);
	}

	public void setMessagesSyncStatus(String msgId, int status) {
		update("sync_status", status, "msg_id = ?", msgId);
	}

	public void setMessagesSyncUid(String msgId, int uid) {
		update("sync_uid", uid, "msg_id = ?", msgId);
	}

	public void setChatMessageDeliveryStatus(String msgId, int status) {
		update("delivery_status", status, "msg_id = ?", msgId);
	}

	/**
	 * Deletes the messages of a group chat still marked with sync status 1 (not found on the
	 * server).
	 */
	public void deleteSyncMessagesByContributionId(String contributionId) {
		// Tombstones at sync status 1 are removed as well, because deleted is not part of the
		// filter.
		db().delete(TABLE, "contribution_id = ? AND group_chat = 1 AND sync_status = 1", new String[] { contributionId });
	}

	/**
	 * Deletes the messages of a contact still marked with sync status 1 (not found on the server).
	 */
	public void deleteSyncMessagesByContact(String contact) {
		db().delete(TABLE, "contact = ? AND group_chat = 0 AND sync_status = 1", new String[] { contact });
	}

	public boolean isFileTransferSession(String msgId) {
		return DatabaseUtils.queryNumEntries(db(), TABLE, "msg_id = ? AND file_transfer = 1", new String[] { msgId }) > 0;
	}

	public boolean isIncomingFileTransferSession(String msgId) {
		return DatabaseUtils.queryNumEntries(db(), TABLE, "msg_id = ? AND file_transfer = 1 AND direction = ?",
				new String[] { msgId, String.valueOf(INCOMING) }) > 0;
	}

	/**
	 * Only the identity, direction, content and date columns are written. The delivery, sync and
	 * deleted columns keep their default of 0, and the file columns stay null. The row id that
	 * insert returns is not checked.
	 */
	private void addItem(MessageObject msg, boolean fileTransfer) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msg.getMessageId());
		// The contact column gets the number extracted from the remote URI, and every lookup by
		// contact compares against that stored form.
		values.put("contact", PhoneUtils.extractNumberFromUri(msg.getRemoteContact()));
		values.put("contribution_id", msg.getContributionId());
		values.put("group_chat", msg.isGroupChat() ? 1 : 0);
		values.put("file_transfer", fileTransfer ? 1 : 0);
		values.put("direction", msg.isOutgoing() ? OUTGOING : INCOMING);
		values.put("content", msg.getContent());
		values.put("date", (msg.getDate() == null) ? 0 : msg.getDate().getTime());
		db().insert(TABLE, null, values);
	}

	/**
	 * Stores a chat message read from the message store; a group chat's participants are not kept.
	 */
	public void addMessageStoreItem(MessageObject msg, List<String> participants) {
		addItem(msg, false);
	}

	/**
	 * Stores a file transfer (HTTP file transfer message) read from the message store.
	 */
	public void addMessageStoreFileItem(MessageObject msg) {
		addItem(msg, true);
	}

	/**
	 * Returns a text column of a message, null when there is none.
	 */
	public String getMessagesStringData(String msgId, String column) {
		// column is a column name, not a bound value. When several rows share the id, the first
		// row the query returns wins, and a missing row gives null.
		Cursor cursor = db().query(TABLE, new String[] { column }, "msg_id = ?", new String[] { msgId }, null, null, null);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	/**
	 * Returns the chat messages and file transfers of a contact, all columns; messages deleted
	 * locally are left out.
	 */
	public Cursor getCursorForMessagesByContact(String contact) {
		// Rows are ordered by ascending date, so rows stored with date 0 come first. The caller
		// owns the returned cursor and must close it.
		return db().query(TABLE, null, "contact = ? AND group_chat = 0 AND deleted = 0",
				new String[] { PhoneUtils.formatNumberToInternational(contact) }, null, null, "date");
	}

	/**
	 * Deletes the history of a contact.
	 */
	public void clearHistory(String contact) {
		// Tombstones of the contact are deleted too.
		db().delete(TABLE, "contact = ? AND group_chat = 0", new String[] { contact });
	}

	/**
	 * Deletes the history of a group chat.
	 */
	public void clearGroupChatHistory(String contributionId) {
		db().delete(TABLE, "contribution_id = ? AND group_chat = 1", new String[] { contributionId });
	}
}
