/*
 * Thrown by CapabilityApi.checkCore when the core service has not started, always with the same
 * fixed message.
 */
package fi.dormeza.musa.service.api.client;

/**
 * Thrown when the RCS core service is not available
 */
public class CoreServiceNotAvailableException extends ClientApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public CoreServiceNotAvailableException() {
		super("Core service not available");
	}
}
