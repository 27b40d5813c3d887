/*
 * Settings screen that binds a checkbox and a number field to RcsSettings. The checkbox writes its
 * flag on every change. The own number is shown without its tel: prefix and is written back,
 * prefixed again, only when the screen pauses.
 */
package fi.dormeza.musa.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;

/**
 * Settings: whether the contact list shows only RCS contacts, and the user's own number for
 * manual setup.
 */
public class SettingsActivity extends SherlockActivity {

	private static final String DTAG = "SettingsActivity";

	private static final String TEL_PREFIX = "tel:";

	private EditText mOwnNumber = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		CheckBox showSiltaContacts = (CheckBox) findViewById(R.id.settingsShowSiltaContacts);
		showSiltaContacts.setChecked(RcsSettings.getInstance().showSiltaContacts());
		showSiltaContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				RcsSettings.getInstance().setShowSiltaContacts(checked);
			}
		});

		String userName = RcsSettings.getInstance().getUserProfileImsUserName();
		mOwnNumber = (EditText) findViewById(R.id.settingsOwnNumber);
		// getUserProfileImsUserName returns the empty string when unset, so startsWith always has
		// a string to test. For example, tel:12345 is shown as 12345.
		mOwnNumber.setText(userName.startsWith(TEL_PREFIX) ? userName.substring(TEL_PREFIX.length()) : userName);
	}

	/*
	 * The own number is stored when the settings are left
	 */
	@Override
	protected void onPause() {
		super.onPause();
		String number = mOwnNumber.getText().toString().trim();
		Log.d(DTAG, "onPause: own number " + number);
		// The input is trimmed first. A blank field stores the empty string, which makes
		// isUserProfileConfigured false, and 12345 is stored as tel:12345.
		RcsSettings.getInstance().writeParameter("ImsUserName", number.length() > 0 ? TEL_PREFIX + number : "");
	}
}
