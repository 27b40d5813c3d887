/*
 * Opens FileTransferDialogActivity with each dialog action and checks titles, messages and how it
 * closes. Contact names are resolved from a ContactsProvider registered under the real authority,
 * so addContact rows are what the activity looks up. The start() helper builds the intent, alert()
 * demands a showing alert dialog, and sendCancel() broadcasts the cancel action. Alerts close only
 * on their button. The compress progress dialog closes on back, with a cancelled result, or on the
 * cancel broadcast, with an OK result.
 */
package fi.dormeza.musa.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileTransferDialogActivityTest {

	@Before
	public void setUp() {
		// Without this provider, contact lookups in the activity would find no address book to
		// read.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Puts a contact into the address book as ContactsContract takes it. */
	private static void addContact(String name, String number) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact insert comes first. Both data rows point back to its result by index 0,
		// and applyBatch applies the three together.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private Activity start(String action, String contact, boolean serviceNotAvailable) {
		Intent intent = new Intent(action);
		// A null contact leaves the extra out entirely, which is how the missing-contact case is
		// built.
		if (contact != null) {
			intent.putExtra(FileTransferDialogActivity.FT_DIALOG_CONTACT_EXTRA, contact);
		}
		if (serviceNotAvailable) {
			intent.putExtra(FileTransferDialogActivity.FT_DIALOG_COMMON_NOT_AVAILABLE, true);
		}
		return Robolectric.buildActivity(FileTransferDialogActivity.class, intent).setup().get();
	}

	private AlertDialog alert() {
		// Only the most recent alert is checked, so after a second start() this refers to the new
		// activity's dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String title() {
		return shadowOf(alert()).getTitle().toString();
	}

	private String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	@Test
	public void noCapsNamesTheContactAndOkCloses() throws Exception {
		addContact("Maija Meikäläinen", "+358401111111");
		Activity activity = start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, "tel:+358401111111", false);
		assertEquals("Transfer failed", title());
		// The name comes from the address book row that matches the number.
		assertEquals("Maija Meikäläinen cannot receive files right now.", message());
		assertFalse(activity.isFinishing());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finishes the activity, but only after the main looper runs the
		// click's effects.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noCapsForNumberOutsideAddressBookNamesTheNumber() throws Exception {
		addContact("Maija Meikäläinen", "040 111 1111");
		// The stored 040 111 1111 does not match, so the message falls back to the number taken
		// from the SIP URI, +358409999999.
		start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, "sip:+358409999999@ims.example.net;user=phone", false);
		assertEquals("+358409999999 cannot receive files right now.", message());
	}

	@Test
	public void noCapsWithServiceNotAvailable() {
		start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, "tel:+358401111111", true);
		// The common not-available flag swaps the title for one about service availability.
		assertEquals("Service unavailable", title());
	}

	@Test
	public void noGeolocPushNamesTheContact() throws Exception {
		addContact("Matti", "+358402222222");
		start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_GEOLOC_PUSH, "tel:+358402222222", false);
		assertEquals("Location not shared with Matti", title());
		assertEquals("Matti cannot receive locations.", message());
	}

	@Test
	public void unexpectedExceptionAndOutOfMemory() {
		start(FileTransferDialogActivity.FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION, null, false);
		assertEquals("Error", title());
		start(FileTransferDialogActivity.FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR, null, false);
		assertEquals("Out of memory", title());
	}

	@Test
	public void compressProgressBackCancels() {
		Activity activity = start(FileTransferDialogActivity.FT_ACTION_SHOW_COMPRESS_PROGRESS, null, false);
		// The progress dialog is not an AlertDialog, so it is found through ShadowDialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Back on the progress dialog ends the activity with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	private void sendCancel() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(FileTransferDialogActivity.FILE_TRANSFER_CANCEL_DIALOG_RECEIVER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelBroadcastClosesProgressButNotAlert() {
		Activity activity = start(FileTransferDialogActivity.FT_ACTION_SHOW_COMPRESS_PROGRESS, null, false);
		sendCancel();
		assertTrue(activity.isFinishing());
		// A cancel broadcast also closes the progress dialog, but with RESULT_OK, unlike back.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		activity = start(FileTransferDialogActivity.FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION, null, false);
		sendCancel();
		// An error alert ignores the cancel broadcast and stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unknownActionOrMissingContactFinishesAtOnce() {
		// An unknown action, or a contact-naming dialog without a contact, finishes during setup.
		assertTrue(start("fi.dormeza.musa.UNKNOWN", null, false).isFinishing());
		assertTrue(start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_CAPS, null, false).isFinishing());
		assertTrue(start(FileTransferDialogActivity.FT_ACTION_DIALOG_NO_GEOLOC_PUSH, null, false).isFinishing());
	}
}
