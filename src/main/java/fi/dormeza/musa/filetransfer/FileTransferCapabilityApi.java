package fi.dormeza.musa.filetransfer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fi.dormeza.musa.service.api.client.ClientApiException;
import fi.dormeza.musa.service.api.client.ClientApiListener;
import fi.dormeza.musa.service.api.client.capability.Capabilities;
import fi.dormeza.musa.service.api.client.capability.CapabilityApi;

import java.util.ArrayList;
import java.util.List;

/**
 * FileTransferCapabilityApi.class
 */
@SuppressLint("HandlerLeak")
public class FileTransferCapabilityApi extends BroadcastReceiver implements ClientApiListener {

	/**
	 * Capability API
	 */
	private CapabilityApi mCapabilityApi = null;

	/**
	 * Client API connection status
	 */
	private boolean mIsConnected = false;
	
	/**
	 * Client API is disabled
	 */
	private boolean mIsDisabled = false;
	
	/**
	 * Client API is connecting
	 */
	private boolean mIsConnecting = false;	
	
	/**
	 * Capability API listener
	 */
	private FileTransferCapabilityListener mListener = null;

	/**
	 * BroadcastReceiver registration flag
	 */
	private boolean mIsRegistered = false;
	
	/**
	 * Application context
	 */
	private Context mContext = null;
	
	/**
	 * New created message handler
	 */
	private static Handler mMessageHandler = null;
	
	/**
	 * Contacts with pending capability requests
	 */
	private static List<String> mMessageQueue = new ArrayList<String>();

	/**
	 * Constructor.
	 */
	public FileTransferCapabilityApi(FileTransferCapabilityListener listener) {
		mListener = listener;
	}
	
	/**
	 * Register BroadcastReceiver
	 */
	public void registerReceiver(Context context) {
		// Register Broadcast Receiver
		if (!mIsRegistered && (context != null)) {
			mContext = context;
			mIsRegistered = true;
			// Registers at most once and only with a non-null context. The kept context is what
			// connectApi needs, so connectApi does nothing before this call.
			mContext.registerReceiver(this, new IntentFilter("fi.dormeza.musa.capability.CONTACT_CAPABILITIES"));
		}
	}
	
	/**
	 * Unregister BroadcastReceiver
	 */
	public void unregisterReceiver() {
		try {
			// Unregister Broadcast Receiver
			if (mIsRegistered && (mContext != null)) {
				// The flag is cleared first, so a failing unregister is not retried. Exceptions
				// are only logged.
				mIsRegistered = false;
				mContext.unregisterReceiver(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Connect API
	 */
	public void connectApi() {
		// The first connect, and one after disconnectApi, creates the API and the message handler.
		// After handleApiDisabled, a fresh CapabilityApi replaces the old one but reuses the
		// existing handler.
		if ((mCapabilityApi == null) && (mContext != null)) {
			mCapabilityApi = new CapabilityApi(mContext);
			mCapabilityApi.addApiEventListener(this);   
			mCapabilityApi.connectApi();
			// The no-argument Handler binds to the calling thread's Looper, so this must run on a
			// thread that has one.
			createMessageHandler();
			mIsConnecting = true;
		} else if (mIsDisabled && (mContext != null)) {
			mCapabilityApi = new CapabilityApi(mContext);
			mCapabilityApi.addApiEventListener(this);   
			mCapabilityApi.connectApi();
			mIsConnecting = true;
		}
	}
	
	/**
	 * Disconnect API
	 */
	public void disconnectApi() {
		if (mCapabilityApi != null) {
			mIsConnecting = false;
			mCapabilityApi.removeApiEventListener(this);   
			mCapabilityApi.disconnectApi();	
			// The listener is gone, so no disconnect callback clears these: the next connectApi
			// builds a new API.
			mIsConnected = false;
			mCapabilityApi = null;
		}
	}

	/**
	 * Request capabilities
	 */
	public boolean requestCapabilities(String contact) {
		boolean result = false;
		try {
			if ((mCapabilityApi != null) && mIsConnected) {
				// The queue is static and shared by all instances. A contact already pending is
				// not requested again, yet true is still returned.
				if (!mMessageQueue.contains(contact)) {
	  			mMessageQueue.add(contact);
	  			mCapabilityApi.requestCapabilities(contact);
				}
  			// True means a request was sent or is already pending. False means not connected or
  			// the request threw, and then the contact is not left pending.
  			result = true;
			} 
		} catch (ClientApiException e) {
			mMessageQueue.remove(contact);
			e.printStackTrace();
		} catch (Exception e) {
			mMessageQueue.remove(contact);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Cancel capability request
	 */
	public void cancelCapRequest(String contact) {
		// Drops only the pending entry. A later capability broadcast for this contact is then
		// ignored by onReceive.
		if (mMessageQueue.contains(contact)) {	
			mMessageQueue.remove(contact);
		}
	}
	
	/**
	 * Returns API connection status
	 */
	public boolean isApiConnected() {
		return mIsConnected;
	}
	
	/**
	 * Returns API connecting status
	 */
	public boolean isApiConnecting() {
		return mIsConnecting;
	}	
	
	/**
	 * Callback called when the service has been disabled
	 */
	@Override
	public void handleApiDisabled() {
		Log.d("FileTransferCapabilityApi", "handleApiDisabled");
		// Once disabled, the next connectApi builds a new CapabilityApi.
		mIsConnected = false;
		mIsDisabled = true;
		mIsConnecting = false;
		mListener.handleCapApiDisabled();
	}
	
	/**
	 * Callback called when the service is connected
	 */
	@Override
	public void handleApiConnected() {		
		Log.d("FileTransferCapabilityApi", "handleApiConnected");
		mIsConnected = true;
		mIsDisabled = false;
		mIsConnecting = false;
		mListener.handleCapApiConnected();
	}

	/**
	 * Callback called when the service is disconnected
	 */
	@Override
	public void handleApiDisconnected() {
		Log.d("FileTransferService", "handleApiConnected");
		mIsConnected = false;
		mIsDisabled = false;
		mIsConnecting = false;
		mListener.handleCapApiDisconnected();
	}
	
	private void createMessageHandler() {
    mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Runs on the handler's thread. Forwards only when a listener is set and capabilities
            // are present.
            String contact = msg.getData().getCharSequence("contact").toString();
	        	if (contact != null && mListener != null) {
	        		Capabilities capabilities = msg.getData().getParcelable("capabilities");
	        		if (capabilities != null) {
	        			mListener.handleFtCapabilities(contact, capabilities);
	        		}
	        	}	        		
        }
    };		
	}
		
    /**
     * BroadcastReceiver
     */
    @SuppressLint("HandlerLeak")
	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("FileTransferCapabilityApi", "onReceive");
    	if (intent.getAction().equals("fi.dormeza.musa.capability.CONTACT_CAPABILITIES")) {
    		String contact = intent.getStringExtra("contact");
    		// Only contacts still queued are forwarded, so each request yields at most one
    		// callback. If the handler does not exist yet, the broadcast is dropped and the
    		// contact stays queued.
    		if ((contact != null) && (mMessageHandler != null) && mMessageQueue.contains(contact)) {
    			// Forward new capabilities to the message handler
    			mMessageQueue.remove(contact);	    	
    			// The contact was already removed, so a broadcast without capabilities ends that
    			// request with no callback.
    			Capabilities capabilities = intent.getParcelableExtra("capabilities");
    			if (capabilities != null) {
    	    		Message msg = mMessageHandler.obtainMessage();
    	    		Bundle data = new Bundle();
    	    		data.putCharSequence("contact", contact);
    	            data.putParcelable("capabilities",capabilities);
    	    		msg.setData(data);
    	    		mMessageHandler.sendMessage(msg);
    			} 
    		} 
    	} 
    }
}
