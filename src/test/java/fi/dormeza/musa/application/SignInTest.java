package fi.dormeza.musa.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.LauncherUtils;
import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).clearStartedServices();
	}

	@Test
	public void signInRefusesEmptyNumberThenStoresProfileAndGoesHome() {
		Activity signIn = Robolectric.buildActivity(AutoConfigurationAuthenticationActivity.class).setup().get();
		signIn.findViewById(R.id.authSignInButton).performClick();
		assertEquals(signIn.getString(R.string.auth_number_required), ShadowToast.getTextOfLatestToast());
		assertFalse(RcsSettings.getInstance().getIsInitialProvisioningDone());
		assertNull(shadowOf(mApp).getNextStartedActivity());

		((EditText) signIn.findViewById(R.id.authNumber)).setText("+358401234567");
		signIn.findViewById(R.id.authSignInButton).performClick();
		assertEquals("tel:+358401234567", RcsSettings.getInstance().getUserProfileImsUserName());
		assertTrue(RcsSettings.getInstance().getIsInitialProvisioningDone());
		assertTrue(RcsSettings.getInstance().isServiceActivated());
		assertEquals(RcsCoreService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertEquals("fi.dormeza.musa.application.SiltaHomeActivity", home.getComponent().getClassName());
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void coreIsLaunchedOnlyWhenActivated() {
		LauncherUtils.launchRcsService(mApp, false);
		assertNull(shadowOf(mApp).getNextStartedService());
		RcsSettings.getInstance().writeParameter("ServiceActivated", "true");
		LauncherUtils.launchRcsService(mApp, false);
		assertEquals(RcsCoreService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsStoreFilterChoiceAndOwnNumberForManualSetup() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		CheckBox showSiltaContacts = (CheckBox) controller.get().findViewById(R.id.settingsShowSiltaContacts);
		assertTrue(showSiltaContacts.isChecked());
		showSiltaContacts.performClick();
		assertFalse(RcsSettings.getInstance().showSiltaContacts());
		((EditText) controller.get().findViewById(R.id.settingsOwnNumber)).setText("+358401234567");
		controller.pause();
		assertEquals("tel:+358401234567", RcsSettings.getInstance().getUserProfileImsUserName());
		assertTrue(RcsSettings.getInstance().isUserProfileConfigured());
	}
}
