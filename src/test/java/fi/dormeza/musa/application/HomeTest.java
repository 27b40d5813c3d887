/*
 * Robolectric tests of the home contact list and the screens around it: sign-in, splash, settings,
 * invite and contact card. The contacts provider holds Anna and Bo starred and Cem not. RCS users
 * are registered statically through RcsCoreService.setRcsUser, and only tests that need it start
 * the core service; tearDown undoes both. addContact, await, names and text are shared with the
 * other test classes.
 */
package fi.dormeza.musa.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.providers.contacts.ContactsProvider;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.RcsCoreService;
import fi.dormeza.musa.service.api.client.capability.Capabilities;
import fi.dormeza.musa.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static final String ANNA = "+358401234567";
	static final String BO = "+358407654321";

	/**
	 * Set by startCore or by the sign-in flow so that tearDown can destroy the service.
	 */
	private ServiceController<RcsCoreService> mCore;

	/** Puts a contact into the address book as ContactsContract takes it. */
	public static void addContact(String name, String number, boolean starred) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RawContacts.STARRED, starred ? 1 : 0);
		// The raw contact goes in first, because its id ties the name and phone rows to it.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// values is reused here. StructuredName.DISPLAY_NAME and Phone.NUMBER are both the DATA1
		// column, so the number replaces the name, and RAW_CONTACT_ID carries over into the phone
		// row.
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** Runs the main looper until the condition holds, at most 5 s, then asserts it. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 250 rounds of 20 ms make the 5 s. The real sleep gives background threads time, and the
		// idle runs what they posted to the main thread.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more and asserted, so a timeout fails the test on the
		// condition's last result.
		assertTrue(condition.call());
	}

	/** Names in the contact list, space separated. */
	static String names(Activity home) {
		ListView list = (ListView) home.findViewById(R.id.contactsListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// The items are ContactItem objects, and getPbName gives the shown name.
			names.append(i > 0 ? " " : "").append(((ContactItem) list.getItemAtPosition(i)).getPbName());
		}
		return names.toString();
	}

	static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A hidden view reads as "", so tests can assert that a status text is gone.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Sets up the address book and the variant that the splash writes. */
	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		addContact("Anna", ANNA, true);
		addContact("Bo", BO, true);
		// Cem is not starred, so only Anna and Bo can be favorites, while the invite list still
		// shows all three.
		addContact("Cem", "+358405555555", false);
		RcsSettings.getInstance().setCustomerVariant("airbus");
	}

	@After
	public void tearDown() {
		// setRcsUser is static, and registrations would otherwise carry into later tests.
		RcsCoreService.setRcsUser(ANNA, null);
		RcsCoreService.setRcsUser(BO, null);
		if (mCore != null) {
			mCore.destroy();
		}
	}

	private void startCore() {
		// The IMS user name is written before the service is created.
		RcsSettings.getInstance().writeParameter("ImsUserName", "tel:+358409999999");
		mCore = Robolectric.buildService(RcsCoreService.class).create().startCommand(0, 1);
	}

	@Test
	public void onlyRcsFavoritesUntilShowAllWhichPersists() throws Exception {
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		// No number is an RCS user here, so the list stays empty until the detail text is tapped.
		await(() -> text(home, R.id.noContactsStatusText).equals("No RCS contacts"));
		assertEquals("", names(home));
		home.findViewById(R.id.noContactsStatusTextDetail).performClick();
		await(() -> names(home).equals("Anna Bo"));
		// After the tap both starred contacts show, and the setting reads false.
		assertFalse(RcsSettings.getInstance().showSiltaContacts());
		assertEquals("", text(home, R.id.noContactsStatusText));
	}

	@Test
	public void statusLineWhileNotRegisteredAndRefreshShowsRcsFavorites() throws Exception {
		Capabilities chat = new Capabilities();
		chat.setImSessionSupport(true);
		RcsCoreService.setRcsUser(ANNA, chat);
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		await(() -> text(home, R.id.noContactsStatusText).equals("No RCS contacts"));
		// The core is not running yet, so the status line reports no connection.
		assertEquals("Not connected", text(home, R.id.contactsListStatusText));
		startCore();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(home, R.id.contactsListStatusText));
		// Only Anna is an RCS user when the core starts.
		await(() -> names(home).equals("Anna"));
		// Bo becomes an RCS user after the core's polling
		RcsCoreService.setRcsUser(BO, chat);
		// The refresh item shows the indicator at once, and the indicator hides again once Bo is
		// listed.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_item_refresh_contacts));
		assertEquals(View.VISIBLE, home.findViewById(R.id.refreshContactsStatusLayout).getVisibility());
		await(() -> names(home).equals("Anna Bo"));
		assertEquals(View.GONE, home.findViewById(R.id.refreshContactsStatusLayout).getVisibility());
	}

	/**
	 * Signs in, opens the home and starts the core as the sign-in asks, then leaves the home and
	 * opens the app again from the launcher.
	 */
	private void rcsFavoritesListedAfterSignInWithoutTap() throws Exception {
		Capabilities chat = new Capabilities();
		chat.setImSessionSupport(true);
		RcsCoreService.setRcsUser(ANNA, chat);
		Activity signIn = Robolectric.buildActivity(AutoConfigurationAuthenticationActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.authNumber)).setText("+358409999999");
		signIn.findViewById(R.id.authSignInButton).performClick();
		// The home is built from the intent the sign-in started, as the system would build it.
		ActivityController<SiltaHomeActivity> controller = Robolectric.buildActivity(SiltaHomeActivity.class,
				shadowOf(signIn).getNextStartedActivity()).setup();
		final Activity home = controller.get();
		final List<Integer> indicator = new ArrayList<Integer>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the indicator's visibility at each polling status broadcast.
				indicator.add(home.findViewById(R.id.refreshContactsStatusLayout).getVisibility());
			}
		}, new IntentFilter("fi.dormeza.musa.capability.POLLING_STATUS"));
		// Built from the service intent that the sign-in started.
		mCore = Robolectric.buildService(RcsCoreService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		await(() -> names(home).equals("Anna"));
		// Exactly two polling broadcasts: one while the indicator shows and one after it is
		// hidden.
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), indicator);
		home.onBackPressed();
		// The home is destroyed before the splash runs, as when the user has left the app.
		controller.pause().stop().destroy();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling runs the splash's posted work, after which the splash has started the home.
		shadowOf(Looper.getMainLooper()).idle();
		final Activity again = Robolectric.buildActivity(SiltaHomeActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		// The new home lists Anna without any refresh tap.
		await(() -> names(again).equals("Anna"));
	}

	@Test
	public void rcsFavoritesListedAfterSignInOnPhone() throws Exception {
		rcsFavoritesListedAfterSignInWithoutTap();
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void rcsFavoritesListedAfterSignInOnTablet() throws Exception {
		rcsFavoritesListedAfterSignInWithoutTap();
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void tabletMenuSearchesAndOpensSettingsAndInvite() throws Exception {
		RcsSettings.getInstance().setShowSiltaContacts(false);
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		await(() -> names(home).equals("Anna Bo"));
		// A RoboMenu filled by onCreatePanelMenu lets items be selected by id.
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		SearchView search = (SearchView) home.findViewById(R.id.fragmentSearchView);
		// The item with id 0 toggles the search view. The first time it shows the view and the
		// query filters; the second time it hides the view and the full list returns.
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, search.getVisibility());
		search.setQuery("bo", false);
		await(() -> names(home).equals("Bo"));
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, search.getVisibility());
		await(() -> names(home).equals("Anna Bo"));
		// The items with ids 3 and 2 start settings and the invite list.
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(3));
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
		assertEquals(InviteContactsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent()
				.getClassName());
	}

	@Test
	public void inviteListsAddressBookAndTapOpensSmsInvitation() {
		ListActivity invite = Robolectric.buildActivity(InviteContactsActivity.class).setup().get();
		ListView list = invite.getListView();
		// All three address book entries are listed, starred or not; position 1 is Bo.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + BO, sms.getDataString());
		// The body is the app's invitation string.
		assertEquals(invite.getString(R.string.invite_sms_body), sms.getStringExtra("sms_body"));
	}

	@Test
	public void searchByNameOrNumberAndDialableQueryOpensCard() throws Exception {
		RcsSettings.getInstance().setShowSiltaContacts(false);
		final Activity home = Robolectric.buildActivity(SiltaHomeActivity.class).setup().get();
		await(() -> names(home).equals("Anna Bo"));
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// On a phone, the search view is the first child of the menu item's action view, which
		// exists after onPreparePanel.
		SearchView search = (SearchView) ((ViewGroup) menu.findItem(R.id.menu_item_search).getActionView()).getChildAt(0);
		search.setQuery("bo", false);
		await(() -> names(home).equals("Bo"));
		assertEquals(View.GONE, home.findViewById(R.id.unknownNumberLayout).getVisibility());
		// A query matches numbers as well as names: 4567 ends Anna's number.
		search.setQuery("4567", false);
		await(() -> names(home).equals("Anna"));
		// A query that matches no contact shows the no-contacts text. The unknown-number row then
		// opens a contact card named by the typed number.
		search.setQuery("+35850", false);
		await(() -> text(home, R.id.noContactsStatusText).equals("No contacts"));
		home.findViewById(R.id.unknownNumberLayout).performClick();
		Intent card = shadowOf(home).getNextStartedActivity();
		Activity cardActivity = Robolectric.buildActivity(ContactsCardActivity.class, card).setup().get();
		assertEquals("+35850", text(cardActivity, R.id.contactCardName));
		ViewGroup numbers = (ViewGroup) cardActivity.findViewById(R.id.contactCardNumbers);
		assertEquals("+35850", ((TextView) numbers.getChildAt(0)).getText().toString());
	}

	@Test
	public void settingsItemOpensSettingsWhoseFilterTheListFollows() throws Exception {
		ActivityController<SiltaHomeActivity> controller = Robolectric.buildActivity(SiltaHomeActivity.class).setup();
		final Activity home = controller.get();
		await(() -> text(home, R.id.noContactsStatusText).equals("No RCS contacts"));
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_item_settings));
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The home is paused and stopped while settings cover it, then restarted, so it must pick
		// up the changed setting on resume.
		controller.pause().stop();
		Activity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// Toggles the contacts setting away from its default.
		settingsActivity.findViewById(R.id.settingsShowSiltaContacts).performClick();
		controller.restart().resume();
		await(() -> names(home).equals("Anna Bo"));
	}
}
