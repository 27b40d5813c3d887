package fi.dormeza.musa.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base activity of the application: action bar titles, haptic feedback and the service
 * registration and capability polling events.
 */
public abstract class SiltaFragmentActivity extends SherlockFragmentActivity {

	private static final String DTAG = "SiltaFragmentActivity";

	/**
	 * Passes registration and capability polling changes to the activity.
	 */
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(DTAG, "onReceive: " + intent.getAction());
			boolean status = intent.getBooleanExtra("status", false);
			if ("fi.dormeza.musa.SERVICE_REGISTRATION".equals(intent.getAction())) {
				registrationStatusChanged(status);
			} else if ("fi.dormeza.musa.capability.POLLING_STATUS".equals(intent.getAction())) {
				capabilityPollingStatusChanged(status);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("fi.dormeza.musa.SERVICE_REGISTRATION");
		filter.addAction("fi.dormeza.musa.capability.POLLING_STATUS");
		registerReceiver(mStatusReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStatusReceiver);
		super.onDestroy();
	}

	/**
	 * Updates the profile menu item by the service status
	 */
	public abstract void updateProfileMenuItemByStatus();

	/**
	 * Registration event has occurred
	 * 
	 * @param registered True when registered
	 */
	public abstract void registrationStatusChanged(boolean registered);

	/**
	 * Service has been activated or deactivated
	 * 
	 * @param activated True when activated
	 */
	public abstract void serviceActivationStatusChanged(boolean activated);

	/**
	 * Capability polling has started or ended
	 * 
	 * @param enabled True while polling
	 */
	public abstract void capabilityPollingStatusChanged(boolean enabled);

	/**
	 * Sets the action bar title
	 * 
	 * @param title Title
	 */
	public void setTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Sets the action bar title and icon
	 * 
	 * @param title Title
	 * @param resId Icon resource
	 */
	public void setTitleWithIcon(CharSequence title, int resId) {
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setIcon(resId);
	}

	/**
	 * Sets the action bar subtitle
	 * 
	 * @param subtitle Subtitle
	 */
	public void setSubtitle(String subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
	}

	/**
	 * Gives haptic feedback for a touch of the view
	 * 
	 * @param view View
	 */
	public void enableHapticFeedBack(View view) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}
}
