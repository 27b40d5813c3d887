package fi.dormeza.musa.service.api.client;

/**
 * Listener of the client API connection to the RCS core service
 */
public interface ClientApiListener {

	/**
	 * Callback called when the core service is disabled
	 */
	public void handleApiDisabled();

	/**
	 * Callback called when the API is connected to the core service
	 */
	public void handleApiConnected();

	/**
	 * Callback called when the API is disconnected from the core service
	 */
	public void handleApiDisconnected();
}
