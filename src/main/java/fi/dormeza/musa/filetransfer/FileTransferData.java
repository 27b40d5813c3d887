/*
 * Holds the mutable setup state of a file-transfer invitation: contact, file names, message and
 * session ids, plus the compress, size-warning, send-file and group-chat flags and an optional
 * GeolocPush. With the no-argument constructor the strings start as "", send-file starts true, the
 * other flags false and the geolocation null. The six-argument constructor keeps those "" defaults
 * for any null name or id. The setters store whatever they receive, so a later setter call can
 * still bring in null.
 */
package fi.dormeza.musa.filetransfer;

import fi.dormeza.musa.service.api.client.messaging.GeolocPush;

/**
 * FileTransferData.class
 * 
 * - Contains setup data of file transfer invitation.
 */
public class FileTransferData {

	/**
	 * Remote contact URI
	 */
	private String mContact = "";

	/**
	 * File name
	 */
	private String mFileName = "";

	/**
	 * Compress file name
	 */
	private String mCompressedFile = "";
	
	/**
	 * Message Id
	 */
	private String mMessageId = "";

	/**
	 * File transfer session Id
	 */
	private String mSessionId = "";

	/**
	 * Compress value
	 */
	private boolean mCompress = false;

	/**
	 * Size warning flag
	 */
	private boolean mWarningSize = false;

	/**
	 * Send file yes/no
	 */
	private boolean mSendFile = true;

	/**
	 * Group chat
	 */
	private boolean mGroupChat = false;
	
	/**
	 * Geoloc push data
	 */
	private GeolocPush mGeoloc = null;

	/**
	 * Constructor.
	 */
	public FileTransferData() {		
	}

	/**
	 * Constructor.
	 * 
	 * @param contact
	 * @param filename
	 * @param compressedfilename
	 * @param messageid
	 * @param groupchat
	 * @param sessionId
	 */
	public FileTransferData(String contact, String filename, String compressedfilename, String messageid, boolean groupchat, String sessionId) {
		// The contact is stored without a null check, unlike the other strings in this
		// constructor.
		mContact = contact;
		mGroupChat = groupchat;
		// Each null argument below leaves the "" default, so the getters return "" rather than
		// null for values left out here.
		if (filename != null) {
			mFileName = filename;
		} 
		if (compressedfilename != null) {
			mCompressedFile = compressedfilename;
		}
		if (messageid != null) {
			mMessageId = messageid;
		}
		if (sessionId != null) {
			mSessionId = sessionId;
		}
	}

	public String getContact() {
		return mContact;
	}
	
	public void setContact(String contact) {
		mContact = contact;
	}	
		
	public String getMessageId() {
		return mMessageId;
	}
	
	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}	
	
	public String getSessionId() {
		return mSessionId;
	}
	
	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public String getFileName() {
		return mFileName;
	}
	
	public void setFileName(String filename) {
		mFileName = filename;
	}	
	
	public String getCompressedFileName() {
		return mCompressedFile;
	}
	
	public void setCompressedFileName(String filename) {
		mCompressedFile = filename;
	}	
	
	public boolean getCompressValue() {
		return mCompress;
	}
	
	public void setCompressValue(boolean compress) {
		mCompress = compress;
	}

	public boolean getWarningSizeValue() {
		return mWarningSize;
	}

	public void setWarningSizeValue(boolean warningsize) {
		mWarningSize = warningsize;
	}

	public boolean getSendFileValue() {
		return mSendFile;
	}
	
	/**
	 * The default is true, so a transfer counts as to be sent unless this is set to false.
	 */
	public void setSendFileValue(boolean senfile) {
		mSendFile = senfile;
	}
	
	public boolean isGroupChat() {
		return mGroupChat;
	}
	
	public void setGroupChat(boolean groupchat) {
		mGroupChat = groupchat;
	}

	public GeolocPush getGeoloc() {
		return mGeoloc;
	}
	
	/**
	 * The geolocation is set only through this method; neither constructor fills it.
	 */
	public void setGeoloc(GeolocPush geoloc) {
		mGeoloc = geoloc;
	}
}
