package fi.dormeza.musa.application;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Events that an activity forwards to the fragment it hosts
 */
public interface ISiltaActivityFragment {

	/**
	 * The fragment is no longer shown
	 */
	void onTabFocusLost();

	/**
	 * Registration or activation of the service has changed
	 * 
	 * @param registered True when registered
	 * @param activated True when activated
	 * @param statusText Status text to show, empty while registered
	 */
	void handleServiceStatusChanged(boolean registered, boolean activated, String statusText);

	/**
	 * Capability polling has started or ended
	 * 
	 * @param status True while polling
	 */
	void capabilityPollingStatusChanged(boolean status);

	/**
	 * Back was pressed
	 * 
	 * @return True when the fragment handled it
	 */
	boolean onBackPressed();

	/**
	 * A key event for the fragment
	 * 
	 * @param event Key event
	 * @return True when the fragment handled it
	 */
	boolean dispatchKeyEvent(KeyEvent event);

	/**
	 * An activity result for the fragment
	 * 
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data Result data
	 */
	void handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * The activity received a new intent
	 * 
	 * @param intent Intent
	 */
	void newIntentReceived(Intent intent);

	/**
	 * Returns the name of the fragment
	 * 
	 * @return Name
	 */
	String getFragmentName();
}
