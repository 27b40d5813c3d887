/*
 * Shows a one-to-one chat from an intent: the contact name, the stored messages, and a share menu
 * with a location button. showIntent reads the intent, switches between the empty view and the
 * chat panel, and clears the list. It then hands the contact to syncConversation. That method
 * syncs the contact on a shared single background thread and afterwards, on the UI thread, loads
 * the message cursor if the same contact is still shown. An intent that arrives before the view
 * exists is kept in mIntent and shown by onCreateView. The hosting activity drives the menu
 * through prepareOptionsMenu and optionsItemSelected.
 */
package fi.dormeza.musa.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.application.SiltaFragment;
import fi.dormeza.musa.application.SiltaFragmentActivity;
import fi.dormeza.musa.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.musa.provider.messagestore.MessageStoreSync;
import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One-to-one chat: the contact and the conversation from the local chat history, synced from the
 * message store when the chat opens. An intent with "showEmptyView" shows the empty view.
 */
public class ChatSessionFragment extends SiltaFragment {

	private static final String DTAG = "ChatSessionFragment";

	// Runs the chats' syncs one after another, so that each chat opened gets its own sync
	private static final ExecutorService mSyncExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Non-null only between onCreateView and onDestroyView; the share-menu methods and the sync
	 * callback check it, so calls made without a view do nothing.
	 */
	private View mView = null;

	/**
	 * Latest intent from onNewIntentReceived; when the view is recreated it takes precedence over
	 * the intent in the arguments.
	 */
	private Intent mIntent = null;

	// Number of the contact shown, null on the empty view
	private String mContact = null;

	private SimpleCursorAdapter mAdapter = null;

	/**
	 * Creates a chat fragment.
	 * 
	 * @param index Position of the contact in the list
	 * @param intent Intent to show
	 * @param view 1 when the fragment is the chat pane of the home screen
	 * @return Fragment
	 */
	public static ChatSessionFragment newInstance(int index, Intent intent, int view) {
		ChatSessionFragment fragment = new ChatSessionFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putParcelable("intent", intent);
		args.putInt("view", view);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chat_session, container, false);
		// Starts with no cursor; each row binds the cursor's content column to the row's text.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { "content" }, new int[] { android.R.id.text1 }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Outgoing messages on the other side
				boolean outgoing = cursor.getInt(cursor.getColumnIndex("direction")) == RichMessaging.OUTGOING;
				((TextView) view).setGravity(Gravity.CENTER_VERTICAL | (outgoing ? Gravity.END : Gravity.START));
				// Returning false lets the adapter still bind the text after the gravity has been
				// set.
				return false;
			}
		});
		((ListView) mView.findViewById(R.id.chatMessageList)).setAdapter(mAdapter);
		mView.findViewById(R.id.chatShareLocationButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareLocation();
			}
		});
		showIntent((mIntent != null) ? mIntent : (Intent) getArguments().getParcelable("intent"));
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the cursor it replaces, so the shown messages' cursor is released
		// with the view.
		mAdapter.changeCursor(null);
		mView = null;
	}

	/**
	 * Returns true while the fragment has its view
	 * 
	 * @return Boolean
	 */
	public boolean isFragmentsViewCreated() {
		return mView != null;
	}

	/**
	 * Shows the chat of a new intent.
	 * 
	 * @param intent Intent
	 */
	public void onNewIntentReceived(Intent intent) {
		mIntent = intent;
		if (mView != null) {
			showIntent(intent);
		}
	}

	private void showIntent(Intent intent) {
		closeShareMenu();
		boolean empty = intent.getBooleanExtra("showEmptyView", false);
		ContactItem item = intent.getParcelableExtra("contactItem");
		// Empty view gives null; otherwise the ContactItem's number, else the plain "contact"
		// extra. E.g. showEmptyView false, no contactItem, contact "123": mContact is "123".
		mContact = empty ? null : (item != null) ? item.getPhoneNumber() : intent.getStringExtra("contact");
		Log.d(DTAG, "showIntent: " + mContact);
		mView.findViewById(R.id.chatEmptyView).setVisibility(empty ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.chatSessionPanel).setVisibility(empty ? View.GONE : View.VISIBLE);
		// Drops the previous chat's messages at once, so they are not shown under the new name
		// while the sync runs.
		mAdapter.changeCursor(null);
		if (!empty) {
			((TextView) mView.findViewById(R.id.chatContactName)).setText((item != null) ? item.getPbName() : mContact);
			syncConversation(mContact);
		}
	}

	/**
	 * Syncs the conversation with the message store in the background, then shows it. The store's
	 * folders hold numbers in international form.
	 */
	private void syncConversation(final String contact) {
		// Taken on the UI thread, because the background task needs the activity to post its
		// result back.
		final Activity activity = getActivity();
		mSyncExecutor.execute(new Runnable() {
			public void run() {
				// Runs on the executor's single thread, so syncs queued for other chats wait until
				// this call returns.
				MessageStoreSync.getInstance().startMessageStoreSyncByContact(
						PhoneUtils.formatNumberToInternational(contact), false);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A late result is dropped if the view was destroyed or another contact is
						// now shown. E.g. open A, then B before A's sync ends: A's callback sees
						// mContact B and does nothing, and B's own queued sync loads B.
						if (mView != null && contact.equals(mContact)) {
							mAdapter.changeCursor(RichMessaging.getInstance().getCursorForMessagesByContact(contact));
						}
					}
				});
			}
		});
	}

	/**
	 * The chat is no longer shown
	 */
	public void onFragmentFocusLost() {
		closeShareMenu();
	}

	/**
	 * Registration of the service has changed
	 * 
	 * @param registered True when registered
	 */
	public void onRegistrationStatusChanged(boolean registered) {
		Log.d(DTAG, "onRegistrationStatusChanged: " + registered);
	}

	/**
	 * Returns true for a group chat; these chats are one-to-one.
	 * 
	 * @return Boolean
	 */
	public boolean isGroupChat() {
		return false;
	}

	public boolean isShareMenuOpen() {
		return mView != null && mView.findViewById(R.id.chatShareMenu).getVisibility() == View.VISIBLE;
	}

	public void closeShareMenu() {
		if (mView != null) {
			mView.findViewById(R.id.chatShareMenu).setVisibility(View.GONE);
		}
	}

	/**
	 * Key events of the hosting activity; the chat has no key handling of its own.
	 * 
	 * @param event Key event
	 * @return False
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	/**
	 * Shows the chat items of the menu.
	 * 
	 * @param menu Menu
	 */
	public void prepareOptionsMenu(Menu menu) {
		// Share shows only while a contact is shown; add participants follows isGroupChat, which
		// returns false here, so it stays hidden.
		menu.findItem(R.id.menu_item_share).setVisible(mContact != null);
		menu.findItem(R.id.menu_item_add_participants).setVisible(isGroupChat());
	}

	/**
	 * Hides the chat items of a menu that shows no chat.
	 * 
	 * @param activity Activity of the menu
	 * @param menu Menu
	 */
	public static void hideChatItemsFromMenu(SiltaFragmentActivity activity, Menu menu) {
		menu.findItem(R.id.menu_item_share).setVisible(false);
		menu.findItem(R.id.menu_item_add_participants).setVisible(false);
	}

	/**
	 * Handles a chat menu item: share opens or closes the share menu.
	 * 
	 * @param item Menu item
	 * @return True when handled
	 */
	public boolean optionsItemSelected(MenuItem item) {
		// Toggles the share menu; with no view the item is left unhandled for the activity.
		if (item.getItemId() == R.id.menu_item_share && mView != null) {
			mView.findViewById(R.id.chatShareMenu).setVisibility(isShareMenuOpen() ? View.GONE : View.VISIBLE);
			return true;
		}
		return false;
	}

	/**
	 * Shares the location with the contact, as the in-call location button does.
	 */
	private void shareLocation() {
		ArrayList<String> participants = new ArrayList<String>();
		// FileTransferInitiateActivity takes the first participant as the receiver.
		participants.add(mContact);
		Intent intent = new Intent(getActivity(), FileTransferInitiateActivity.class);
		intent.setAction("fi.dormeza.musa.FILE_TRANSFER_FROM_APP");
		intent.putStringArrayListExtra("participants", participants);
		intent.putExtra("geolocPushCapable", RcsSettings.getInstance().isGeoLocationPushSupported());
		intent.putExtra("groupChat", false);
		// 4 is the value FileTransferInitiateActivity checks as MIMETYPE_LOCATION; any other value
		// makes it finish without sending.
		intent.putExtra("mimetype", 4);
		// Closed before starting, so the menu is already shut when the user returns.
		closeShareMenu();
		startActivity(intent);
	}
}
