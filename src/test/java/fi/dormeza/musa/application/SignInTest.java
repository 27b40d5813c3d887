/*
 * Checks two sign-in rules through Robolectric. The core service must not start while the user is
 * not activated. The settings screen must write the contact-filter choice and a manually typed own
 * number into the shared RcsSettings singleton. The own number is stored only once the screen
 * pauses.
 */
package fi.dormeza.musa.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.LauncherUtils;
import fi.dormeza.musa.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Clears services left over from earlier work, so getNextStartedService below sees only
		// what this test launches.
		shadowOf(mApp).clearStartedServices();
	}

	@Test
	public void coreIsNotLaunchedWhileNotActivated() {
		LauncherUtils.launchRcsService(mApp, false);
		// A null result means the launch call with false started no service at all.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void settingsStoreFilterChoiceAndOwnNumberForManualSetup() {
		// setup() runs create, start and resume, so the views and their listeners exist before
		// they are looked up.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		CheckBox showSiltaContacts = (CheckBox) controller.get().findViewById(R.id.settingsShowSiltaContacts);
		assertTrue(showSiltaContacts.isChecked());
		showSiltaContacts.performClick();
		// The click alone must already change the stored setting; no pause happens before this
		// check.
		assertFalse(RcsSettings.getInstance().showSiltaContacts());
		((EditText) controller.get().findViewById(R.id.settingsOwnNumber)).setText("+358401234567");
		// The typed number is read only when the screen pauses. It comes back with a tel: prefix,
		// for example +358401234567 becomes tel:+358401234567, and the profile then counts as
		// configured.
		controller.pause();
		assertEquals("tel:+358401234567", RcsSettings.getInstance().getUserProfileImsUserName());
		assertTrue(RcsSettings.getInstance().isUserProfileConfigured());
	}
}
