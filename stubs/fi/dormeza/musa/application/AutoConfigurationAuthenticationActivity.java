/*
 * Stand-in for the operator's auto-configuration sign-in. It asks for the user's phone number,
 * then stores the user profile and the capabilities that the operator's configuration provisions
 * (geolocation push), marks provisioning done and the service activated, and goes on as the
 * sign-in does: the RCS service is launched and the home screen opened.
 */
package fi.dormeza.musa.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.provider.settings.RcsSettingsData;
import fi.dormeza.musa.service.LauncherUtils;

/**
 * Auto-configuration sign-in
 */
public class AutoConfigurationAuthenticationActivity extends Activity {

	private static final String DTAG = "AutoConfigurationAuthenticationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DTAG, "onCreate, provisioning state " + getIntent().getIntExtra("state", 0));
		setContentView(R.layout.auto_configuration_authentication);
		findViewById(R.id.authSignInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		String number = ((EditText) findViewById(R.id.authNumber)).getText().toString().trim();
		if (number.length() == 0) {
			Toast.makeText(this, R.string.auth_number_required, Toast.LENGTH_LONG).show();
			return;
		}
		Log.d(DTAG, "signIn: " + number);
		RcsSettings settings = RcsSettings.getInstance();
		settings.writeParameter("ImsUserName", "tel:" + number);
		settings.writeParameter("CapabilityGeoLocationPush", RcsSettingsData.TRUE);
		settings.writeParameter("InitialProvisioningDone", RcsSettingsData.TRUE);
		settings.writeParameter("ServiceActivated", RcsSettingsData.TRUE);
		LauncherUtils.launchRcsService(getApplicationContext(), false);
		startActivity(new Intent(this, SiltaHomeActivity.class));
		finish();
	}
}
