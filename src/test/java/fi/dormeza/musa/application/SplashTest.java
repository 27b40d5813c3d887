/*
 * Drives SplashActivity through its routes: the timed first start, service-status broadcasts,
 * recreation, file logging and a later start. The splash(), status() and next() helpers all work
 * on the main looper. status() delivers a broadcast, and next() advances the clock, requires the
 * splash to be finishing and takes the screen it started. Tests steer the routing by writing
 * RcsSettings parameters before a splash is built.
 */
package fi.dormeza.musa.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.settings.SettingsActivity;
import fi.dormeza.musa.utils.LoggingService;
import fi.dormeza.musa.utils.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * The same singleton the activity reads, so values written here before splash() decide where
	 * it goes.
	 */
	private final RcsSettings mSettings = RcsSettings.getInstance();

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	private static Activity splash() {
		// setup() brings the activity to resumed, so its receivers and delayed tasks are in place.
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private static void status(int status) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("fi.dormeza.musa.SERVICE_STATUS").putExtra("status", status));
		// Idling runs the splash's receiver now, before next() inspects the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The splash's next screen, once it has finished. */
	private static Intent next(Activity splash, long ms) {
		// A delay of 0 only drains tasks that are already due. A larger value moves the clock
		// forward so delayed posts fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		assertTrue(splash.isFinishing());
		// Taking the next started activity consumes it, so each call sees a later start.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsLogosWritesVariantAndSignsInAfterTimeout() {
		// The time is taken before the splash is built, so the timeout is measured from the moment
		// creation began.
		long start = SystemClock.uptimeMillis();
		Activity splash = splash();
		assertNotNull(((ImageView) splash.findViewById(R.id.joynLogo)).getBackground());
		assertNotNull(((ImageView) splash.findViewById(R.id.siltaLogo)).getBackground());
		assertEquals("airbus", mSettings.getCustomerVariant());
		assertEquals("false", mSettings.readParameter("CapabilityVideoShare"));
		assertEquals("true", mSettings.readParameter("MultipleJoynClients"));
		// Idles until 4900 ms after start. For example, if building took 30 ms, it idles 4870 ms.
		// Adding the 200 ms below puts the timeout somewhere between 4900 and 5100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 4900 - SystemClock.uptimeMillis()));
		assertFalse(splash.isFinishing());
		Intent signIn = next(splash, 200);
		assertEquals(AutoConfigurationAuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
		// The timeout route carries no provisioning state, unlike a status-driven route.
		assertFalse(signIn.hasExtra("state"));
	}

	@Test
	public void serviceStatusRoutesSplash() {
		// Written before creation, so status 1 forwards this stored value as the int extra state,
		// here 17.
		mSettings.writeParameter("ProvisioningState", "17");
		Activity splash = splash();
		status(1);
		Intent signIn = next(splash, 0);
		assertEquals(AutoConfigurationAuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals(17, signIn.getIntExtra("state", 0));

		// Each new splash reads the settings again. Status 4 routes to the settings screen instead
		// of sign-in.
		splash = splash();
		status(4);
		assertEquals(SettingsActivity.class.getName(), next(splash, 0).getComponent().getClassName());

		mSettings.writeParameter("ProvisioningState", "16");
		mSettings.writeParameter("ServiceActivated", "true");
		splash = splash();
		// With state 16 and the service activated, the splash leaves after the 5000 ms wait, and
		// the screen it opens has no state extra.
		assertFalse(next(splash, 5000).hasExtra("state"));
	}

	@Test
	public void recreatedSplashLeavesOnServiceStatus() {
		// recreate() replaces the first instance. The status broadcast must still reach the new
		// one and make it leave.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().recreate().get();
		status(1);
		assertEquals(AutoConfigurationAuthenticationActivity.class.getName(), next(splash, 500).getComponent().getClassName());
	}

	@Test
	public void firstStartWithLogFolderLogsToFile() throws Exception {
		// mkdirs returns true only if the folder was created here, so it did not exist before. Its
		// presence makes the splash start LoggingService.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Neusoft RCSe").mkdirs());
		splash();
		Intent logging = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LoggingService.class.getName(), logging.getComponent().getClassName());
		ServiceController<LoggingService> service = Robolectric.buildService(LoggingService.class, logging).create();
		Logger logger = Logger.getLogger("SplashTest");
		assertTrue(logger.isActivated());
		logger.debug("hello");
		// The log file is read only after the service is destroyed, which is when the test expects
		// the line to be on disk.
		service.destroy();
		assertTrue(new String(Files.readAllBytes(LoggingService.getLogFile().toPath())).contains("SplashTest: hello"));
	}

	@Test
	public void laterStartSkipsAnimationLaunchesCoreAndOpensHome() {
		// These three parameters mark an already provisioned, activated user. The splash then
		// shows no logo background, goes straight to home and starts the core service.
		mSettings.writeParameter("ImsUserName", "tel:+358409999999");
		mSettings.writeParameter("InitialProvisioningDone", "true");
		mSettings.writeParameter("ServiceActivated", "true");
		Activity splash = splash();
		assertNull(((ImageView) splash.findViewById(R.id.joynLogo)).getBackground());
		assertEquals(SiltaHomeActivity.class.getName(), next(splash, 0).getComponent().getClassName());
		assertEquals(RcsCoreService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
