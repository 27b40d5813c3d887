package fi.dormeza.musa.filetransfer;

import fi.dormeza.musa.service.api.client.capability.Capabilities;

/**
 * FileTransferCapabilityListener interface
 */
public interface FileTransferCapabilityListener {
 
	/**
	 * Callback to return API disabled
	 */
	public void handleCapApiDisabled();
	
	/**
	 * Callback to return API connected
	 */
	public void handleCapApiConnected();
	
	/**
	 * Callback to return API disconnected
	 */
	public void handleCapApiDisconnected();
	
	/**
	 * Callback to FT capabilities 
	 */
	public void handleFtCapabilities(String contact, Capabilities capabilities);
}
