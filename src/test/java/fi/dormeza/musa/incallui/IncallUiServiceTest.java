/*
 * Tests for IncallUiService, run under Robolectric, that check the popup it adds as a window
 * during an off-hook call. Each test starts the service through start(). That builds the start
 * intent, runs create and startCommand, and advances the main looper 500 ms so delayed start-up
 * work has run. The popup is read back as the first view held by the shadow window manager. Its
 * children are alternative layouts, and only one of them is visible at a time. button(), enabled()
 * and touch() all reach into whichever layout is visible, so they only work while the popup shows
 * one. tearDown destroys any running service, so each test begins with none.
 */
package fi.dormeza.musa.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.chat.ChatSessionActivity;
import fi.dormeza.musa.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.musa.imageshare.ImageShareInitiateActivity;
import fi.dormeza.musa.ipcall.IpCallIntentApi;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.provider.settings.RcsSettingsData;
import fi.dormeza.musa.service.api.client.capability.Capabilities;
import fi.dormeza.musa.videoshare_new.VideoShareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IncallUiServiceTest {

	/**
	 * The number every start uses; capability broadcasts for any other number must leave the
	 * buttons alone.
	 */
	private static final String CONTACT = "+358405551234";

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Set by start() and nulled by stop(); null means no service is alive in the test.
	 */
	private ServiceController<IncallUiService> mService;

	@Before
	public void setUp() {
		// Written before every test so each service start sees the registered flag.
		RcsSettings.getInstance().writeParameter("ServiceRegistered", RcsSettingsData.TRUE);
	}

	@After
	public void tearDown() {
		stop();
	}

	/**
	 * Idempotent: it destroys and nulls the controller, so a test that already called stop()
	 * leaves tearDown nothing to do.
	 */
	private void stop() {
		if (mService != null) {
			mService.destroy();
			mService = null;
		}
	}

	/** Capabilities from "1010"-like flags: video, image, chat, geolocation push. */
	private static Capabilities caps(String flags) {
		Capabilities caps = new Capabilities();
		// Only the character '1' enables a feature, and the string needs at least four characters
		// or charAt throws. For example, "0111" gives no video sharing but image sharing, IM
		// session and geolocation push.
		caps.setVideoSharingSupport(flags.charAt(0) == '1');
		caps.setImageSharingSupport(flags.charAt(1) == '1');
		caps.setImSessionSupport(flags.charAt(2) == '1');
		caps.setGeolocationPushSupport(flags.charAt(3) == '1');
		return caps;
	}

	/** Starts the service as the app's call handling does, for an off-hook call, and lets the popup check run. */
	private Intent start(Capabilities caps, boolean ipCall) {
		Intent intent = new Intent(mApp, IncallUiService.class).putExtra("contact", CONTACT).putExtra("rcscapable", true)
				.putExtra("ipcall", ipCall).putExtra("callstate", TelephonyManager.CALL_STATE_OFFHOOK);
		// Leaving the extra out entirely, rather than sending empty capabilities, is the case the
		// third test uses to make the service stop itself.
		if (caps != null) {
			intent.putExtra("capabilities", caps);
		}
		// Start id 1; a later startCommand on the same controller uses id 2 to act as a second
		// start request.
		mService = Robolectric.buildService(IncallUiService.class, intent).create().startCommand(0, 1);
		// Idling only the main looper would not run delayed messages; advancing 500 ms of looper
		// time lets posted work run before any assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The intent is returned so a test can mutate and resend the same object.
		return intent;
	}

	private ViewGroup popup() {
		WindowManager manager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		// Assumes the popup is the first window added; with no window added, get(0) throws.
		return (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews().get(0);
	}

	/**
	 * Returns the index of the first visible child, or -1. A popup with no visible layout makes
	 * button() fail, because getChildAt(-1) yields null.
	 */
	private int shownLayout() {
		for (int i = 0; i < popup().getChildCount(); i++) {
			if (popup().getChildAt(i).getVisibility() == View.VISIBLE) {
				return i;
			}
		}
		return -1;
	}

	/** Button of the shown layout: video, picture, chat, location, toggle. */
	private View button(int index) {
		return ((ViewGroup) popup().getChildAt(shownLayout())).getChildAt(index);
	}

	private String enabled() {
		String flags = "";
		// Reads indexes 0 to 3 and skips the toggle at 4, giving the same flag order as caps().
		// This lets a result such as "0111" be compared directly with the string that built the
		// capabilities.
		for (int i = 0; i < 4; i++) {
			flags += button(i).isEnabled() ? "1" : "0";
		}
		return flags;
	}

	private void broadcast(String contact, Capabilities caps) {
		mApp.sendBroadcast(new Intent("fi.dormeza.musa.capability.CONTACT_CAPABILITIES").putExtra("contact", contact)
				.putExtra("capabilities", caps));
		// Idling the main looper delivers the broadcast to the service's receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the event goes straight to the toggle view,
		// so x and y are used as given.
		button(4).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void popupShowsDuringCallThoughOnlyOwnProcessIsListed() {
		RunningAppProcessInfo own = new RunningAppProcessInfo("fi.dormeza.musa", 1, null);
		// The activity manager reports only the app's own process; the popup must still be
		// visible.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(own));
		start(caps("1111"), false);
		assertEquals(View.VISIBLE, popup().getVisibility());
	}

	@Test
	public void capabilityBroadcastOfTheContactChangesButtons() {
		start(caps("0000"), true);
		// Full capabilities for a different number change nothing, so the buttons stay "0000".
		broadcast("+358409999999", caps("1111"));
		assertEquals("0000", enabled());
		// The broadcast for the call's own contact sets the buttons exactly to its flags.
		broadcast(CONTACT, caps("0111"));
		assertEquals("0111", enabled());
	}

	@Test
	public void secondStartIgnoredIdleCallStopsStartWithoutCapabilitiesStops() {
		Intent intent = start(caps("1000"), false);
		// putExtra mutates the intent returned by start(), so this second start command carries a
		// new number and full capabilities. The asserts below show both are ignored in favour of
		// the first start.
		mService.withIntent(intent.putExtra("contact", "+358409999999").putExtra("capabilities", caps("1111")))
				.startCommand(0, 2);
		assertEquals(CONTACT, IncallUiService.getRemoteNumber());
		assertEquals("1000", enabled());
		// Changing the shadow telephony call state to idle is enough for the service to stop
		// itself.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(shadowOf(mService.get()).isStoppedBySelf());
		stop();
		// Without a capabilities extra, the new service stops itself at once and reports not
		// running.
		start(null, true);
		assertTrue(shadowOf(mService.get()).isStoppedBySelf());
		assertFalse(IncallUiService.isServiceRunning());
	}

	@Test
	public void toggleTapDragAndSavedPositionAndLayout() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// A saved position of 40,50 must be applied to the window's layout params on start.
		prefs.edit().putInt("KEY_INCALL_UI_LOCATION_X", 40).putInt("KEY_INCALL_UI_LOCATION_Y", 50).commit();
		start(caps("1111"), true);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup().getLayoutParams();
		assertEquals(40, params.x);
		assertEquals(50, params.y);
		assertEquals(0, shownLayout());
		// A down and up at the same point count as a tap and switch from layout 0 to layout 1.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		assertEquals(1, shownLayout());
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Moving 35 px right and 12 px down is a drag. The asserts expect the window at 30,60, and
		// the layout stays at 1, so a drag is not also taken as a tap.
		touch(MotionEvent.ACTION_MOVE, 135, 112);
		touch(MotionEvent.ACTION_UP, 135, 112);
		assertEquals(30, params.x);
		assertEquals(60, params.y);
		assertEquals(1, shownLayout());
		// Saved from the screen: the drag position, y without the 24 px status bar
		shadowOf(Looper.getMainLooper()).idle();
		stop();
		// Destroying the service saved layout 1 and x 30 into the default shared preferences.
		assertEquals(1, prefs.getInt("KEY_INCALL_UI_LAYOUT", -1));
		assertEquals(30, prefs.getInt("KEY_INCALL_UI_LOCATION_X", -1));
		start(caps("1111"), true);
		assertEquals(1, shownLayout());
		params = (WindowManager.LayoutParams) popup().getLayoutParams();
		assertEquals(30, params.x);
		// The second start restores layout 1 and x as saved. Its y reads 36, that is 60 minus the
		// 24 px noted above.
		assertEquals(60 - 24, params.y);
	}

	@Test
	public void buttonsStartSharesChatAndLocationForTheContact() {
		start(caps("1111"), true);
		// Clears services started earlier so the next getNextStartedService returns the one from
		// the video button.
		shadowOf(mApp).clearStartedServices();
		button(0).performClick();
		Intent video = shadowOf(mApp).getNextStartedService();
		assertEquals(VideoShareService.class.getName(), video.getComponent().getClassName());
		assertEquals(IpCallIntentApi.ACTION_OUTGOING_VIDEO_SHARE, video.getAction());
		assertEquals(CONTACT, video.getStringExtra("contact"));
		button(1).performClick();
		Intent image = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ImageShareInitiateActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(CONTACT, image.getStringExtra("contact"));
		button(2).performClick();
		Intent chat = shadowOf(mApp).getNextStartedActivity();
		// The chat intent is checked by resolving it through the package manager rather than by
		// its component name.
		assertEquals(ChatSessionActivity.class.getName(), mApp.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		assertEquals(CONTACT, ((ContactItem) chat.getParcelableExtra("contactItem")).getPhoneNumber());
		button(3).performClick();
		Intent location = shadowOf(mApp).getNextStartedActivity();
		assertEquals(FileTransferInitiateActivity.class.getName(), location.getComponent().getClassName());
		// The location button opens file transfer with mimetype 4, with the call's contact as the
		// only participant.
		assertEquals(4, location.getIntExtra("mimetype", 0));
		assertEquals(Arrays.asList(CONTACT), location.getStringArrayListExtra("participants"));
		// After these clicks the popup window is hidden (GONE).
		assertEquals(View.GONE, popup().getVisibility());
	}
}
