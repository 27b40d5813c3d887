/*
 * Runs the app from a launcher intent under Robolectric. It uses a real contacts provider, RCS
 * users registered through RcsCoreService, a message store and an empty user name, then follows
 * each screen in turn: splash, sign-in, home and chat. follow() turns every activity and service
 * the app starts into a running instance, and screen() saves each screen as a PNG and prints its
 * texts. The finally block resets the static RCS users and the store so that they do not carry
 * over into other tests.
 */
package fi.dormeza.musa;

import static fi.dormeza.musa.application.HomeTest.addContact;
import static fi.dormeza.musa.application.HomeTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.application.SplashActivity;
import fi.dormeza.musa.provider.messagestore.MessageStoreSyncTest;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.capability.Capabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would: the host's part (address book, RCS users of the IMS network, a
 * message store, the launcher, the sign-in) and nothing more. Screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	private static final String ME = "+358409999999";
	private static final String ANNA = "+358401234567";
	private static final String BO = "+358407654321";
	private static final String DANA = "+358403333333";

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Started activities in start order; follow returns the last one.
	 */
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
	/**
	 * Numbers the PNG files, so 01-splash.png comes first.
	 */
	private int mScreen = 0;

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Cem is starred but is no RCS user, and Dana is an RCS user but not starred. That leaves
		// Anna and Bo as the two rows the home is awaited for.
		addContact("Anna", ANNA, true);
		addContact("Bo", BO, true);
		addContact("Cem", "+358405555555", true);
		addContact("Dana", DANA, false);
		Capabilities chat = new Capabilities();
		chat.setImSessionSupport(true);
		for (String number : new String[] { ANNA, BO, DANA }) {
			RcsCoreService.setRcsUser(number, chat);
		}
		MessageStoreSyncTest store = new MessageStoreSyncTest();
		store.setUp();
		// One message with false and one with true; ChatTest shows such a pair on opposite sides.
		store.chat(ANNA, false, "m1", "Hello, lunch today?");
		store.chat(ANNA, true, "m2", "Yes, at noon");
		// A first start: the user's number (ME of the store's messages) comes from the sign-in
		RcsSettings.getInstance().writeParameter("ImsUserName", "");
		try {
			mApp.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(mApp, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			screen(follow(), "splash");
			// Advances the main looper clock by 5 s so that work the splash posted with a delay
			// runs before follow() looks for the next started activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Activity signIn = follow();
			((EditText) signIn.findViewById(R.id.authNumber)).setText(ME);
			screen(signIn, "sign-in");
			signIn.findViewById(R.id.authSignInButton).performClick();
			final Activity home = follow();
			final ListView list = (ListView) home.findViewById(R.id.contactsListView);
			// The list fills after the screen shows, so await idles the looper until both rows are
			// there.
			await(() -> list.getCount() == 2);
			screen(home, "home");
			// Position 0 is Anna, whose chat holds the two stored messages.
			list.performItemClick(null, 0, 0);
			final Activity chatScreen = follow();
			final ListView messages = (ListView) chatScreen.findViewById(R.id.chatMessageList);
			await(() -> messages.getCount() == 2);
			screen(chatScreen, "chat");
		} finally {
			for (String number : new String[] { ANNA, BO, DANA }) {
				RcsCoreService.setRcsUser(number, null);
			}
			store.tearDown();
		}
	}

	/**
	 * Destroys the activities that have finished, builds the activity that the app has started, then
	 * starts the services it has started (the core registers once the screen shows, as over a network).
	 */
	private Activity follow() throws Exception {
		// Iterates over a copy because finished controllers are removed from the list inside the
		// loop. A finishing activity is taken through pause, stop and destroy as the system would
		// do.
		for (ActivityController<? extends Activity> finished : new ArrayList<>(mActivities)) {
			if (finished.get().isFinishing()) {
				finished.pause().stop().destroy();
				mActivities.remove(finished);
			}
		}
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// An implicit intent has no component, so the package manager resolves the activity class.
		String name = (intent.getComponent() != null) ? intent.getComponent().getClassName()
				: mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		mActivities.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
		// Services are drained only after setup, so a service started from the new screen's create
		// or resume is built here, each with create and one start command.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			System.out.println("service " + intent.getComponent().getShortClassName());
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
		}
		return mActivities.get(mActivities.size() - 1).get();
	}

	/** Draws the screen into target/screens/NN-name.png and prints its texts. */
	private void screen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		// Exact measure specs force the decor to the display size before layout and drawing.
		decor.measure(MeasureSpec.makeMeasureSpec(display.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(display.heightPixels, MeasureSpec.EXACTLY));
		decor.layout(0, 0, display.widthPixels, display.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// %02d pads the counter, so the third screen becomes 03-home.png.
		File file = new File("target/screens", String.format("%02d-%s.png", ++mScreen, name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		texts(decor, texts);
		System.out.println(activity.getClass().getSimpleName() + " shows " + texts + ": " + file);
	}

	private static void texts(View view, List<String> texts) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without text are listed by their content description, in parentheses.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view.getContentDescription() != null) {
			texts.add("(" + view.getContentDescription() + ")");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
