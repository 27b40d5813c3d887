/*
 * Checked base exception for client API failures that carries only a message.
 */
package fi.dormeza.musa.service.api.client;

/**
 * Client API exception
 */
public class ClientApiException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param message Error message
	 */
	public ClientApiException(String message) {
		super(message);
	}
}
