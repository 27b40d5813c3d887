/*
 * Thin client over static RcsCoreService methods for capability requests. connectApi imitates a
 * service connection: it checks whether the core runs and reports the result to every registered
 * listener in a later message on the main thread. The request methods check the core first and
 * throw CoreServiceNotAvailableException when it does not run, and replies do not come back
 * through this class.
 */
package fi.dormeza.musa.service.api.client.capability;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.ClientApiListener;
import fi.dormeza.musa.service.api.client.ClientApiUtils;
import fi.dormeza.musa.service.api.client.CoreServiceNotAvailableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Capability API: asks the RCS core service for contact capabilities. Answers arrive as
 * fi.dormeza.musa.capability.CONTACT_CAPABILITIES broadcasts.
 */
public class CapabilityApi {

	// Logger
	private static final String DTAG = "CapabilityApi";

	private Context mContext;

	/**
	 * This is a plain, unsynchronized ArrayList, and the callback posted by connectApi iterates
	 * over it on the main thread.
	 */
	private List<ClientApiListener> mListeners = new ArrayList<ClientApiListener>();

	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public CapabilityApi(Context context) {
		mContext = context;
	}

	public void addApiEventListener(ClientApiListener listener) {
		mListeners.add(listener);
	}

	public void removeApiEventListener(ClientApiListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Connects to the core service. The listeners hear handleApiConnected when the core runs,
	 * else handleApiDisabled, later on the main thread as a service binding would answer.
	 */
	public void connectApi() {
		// The state is read now, not when the callback runs, so a core that starts in between is
		// still reported as disabled.
		final boolean started = ClientApiUtils.isServiceStarted(mContext);
		Log.d(DTAG, "connectApi: core started " + started);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Iterating over a copy lets a listener add or remove listeners inside its
				// callback without a ConcurrentModificationException.
				for (ClientApiListener listener : new ArrayList<ClientApiListener>(mListeners)) {
					if (started) {
						listener.handleApiConnected();
					} else {
						listener.handleApiDisabled();
					}
				}
			}
		});
	}

	/**
	 * Disconnects from the core service
	 */
	public void disconnectApi() {
		Log.d(DTAG, "disconnectApi");
	}

	/**
	 * Requests the capabilities of a contact
	 * 
	 * @param contact Contact
	 * @throws CoreServiceNotAvailableException when the core does not run
	 */
	public void requestCapabilities(String contact) throws CoreServiceNotAvailableException {
		// Checking first turns a stopped core into a checked exception before RcsCoreService is
		// asked.
		checkCore();
		RcsCoreService.requestCapabilities(mContext, contact);
	}

	/**
	 * Refreshes the capabilities of all address-book contacts
	 * 
	 * @throws CoreServiceNotAvailableException when the core does not run
	 */
	public void refreshAllCapabilities() throws CoreServiceNotAvailableException {
		checkCore();
		RcsCoreService.refreshAllCapabilities(mContext);
	}

	/**
	 * Returns true while the core polls capabilities
	 * 
	 * @return Boolean
	 */
	public boolean isCapabilityPollingOngoing() {
		return RcsCoreService.isCapabilityPollingOngoing();
	}

	private void checkCore() throws CoreServiceNotAvailableException {
		if (!ClientApiUtils.isServiceStarted(mContext)) {
			throw new CoreServiceNotAvailableException();
		}
	}
}
