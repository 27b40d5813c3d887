/*
 * Robolectric tests for PresenceContentPanel, which shows one of several alternative layouts for a
 * contact's presence relationship and routes taps to an action handler. setUp turns social
 * presence on, puts the panel in an activity and records handler calls as strings; the unblock
 * call includes the contact's name. show() builds a contact from a relationship code and free text
 * and hands it to the panel. shownPanel() then reports which layout is visible.
 */
package fi.dormeza.musa.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.presence.PresenceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresenceContentPanelTest {

	/**
	 * The alternative layouts; at most one may be visible at a time.
	 */
	private static final int[] PANELS = { R.id.noContentLayout, R.id.messagePreviewLayout,
			R.id.pendingApprovalLayout, R.id.pendingApprovalOutLayout, R.id.invitationsBlockedLayout };

	private Activity mActivity;
	private PresenceContentPanel mPanel;
	private final List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		RcsSettings.getInstance().writeParameter("CapabilitySocialPresence", "true");
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mPanel = new PresenceContentPanel(mActivity);
		mActivity.setContentView(mPanel);
		mPanel.setActionHander(new PresenceContentPanel.ActionHandler() {
			public void onSharePresence(ContactItem contact) { mCalls.add("share"); }
			public void onRevokePresence(ContactItem contact) { mCalls.add("revoke"); }
			public void onAcceptPresenceInvitation(ContactItem contact) { mCalls.add("accept"); }
			// Includes the name to prove the handler received the contact shown.
			public void onUnblockPresence(ContactItem contact) { mCalls.add("unblock " + contact.getPbName()); }
		});
	}

	private void show(int relationship, String freetext) {
		ContactItem contact = new ContactItem();
		contact.setPbName("Anna");
		// Codes used by the tests: 2 and 3 relate to free text, 4 shows the blocked layout, 5 the
		// outgoing pending layout and 6 the incoming pending layout.
		contact.setPresenceRelationship(relationship);
		PresenceInfo info = new PresenceInfo();
		info.setFreetext(freetext);
		contact.setPresenceInfo(info);
		mPanel.setContact(contact);
	}

	/** The id of the one visible panel, 0 when none shows. */
	private int shownPanel() {
		int shown = 0;
		for (int id : PANELS) {
			if (mPanel.findViewById(id).getVisibility() == View.VISIBLE) {
				// Fails the test if a second layout is visible.
				assertEquals("more than one panel shows", 0, shown);
				shown = id;
			}
		}
		// Returns 0 when no layout is visible.
		return shown;
	}

	@Test
	public void sharedPresenceShowsFreeTextWithLinks() {
		show(2, "Call +358401234567 or mail anna@example.com");
		assertEquals(R.id.messagePreviewLayout, shownPanel());
		Spanned text = (Spanned) ((TextView) mPanel.findViewById(R.id.messageTextView)).getText();
		List<String> urls = new ArrayList<String>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		// The phone number and e-mail address in the free text become tel: and mailto: links, in
		// text order.
		assertEquals(Arrays.asList("tel:+358401234567", "mailto:anna@example.com"), urls);
	}

	@Test
	public void eachRelationshipShowsItsPanel() {
		show(5, null);
		assertEquals(R.id.pendingApprovalOutLayout, shownPanel());
		show(6, null);
		assertEquals(R.id.pendingApprovalLayout, shownPanel());
		show(4, null);
		assertEquals(R.id.invitationsBlockedLayout, shownPanel());
		// Code 2 with empty free text shows the no-content layout.
		show(2, "");
		assertEquals(R.id.noContentLayout, shownPanel());
		// Code 3 with text shows none of the layouts.
		show(3, "Hello");
		assertEquals(0, shownPanel());
		show(6, null);
		// With social presence off, a refresh hides even the pending layout shown just before.
		RcsSettings.getInstance().writeParameter("CapabilitySocialPresence", "false");
		mPanel.refreshContent();
		assertEquals(0, shownPanel());
	}

	@Test
	public void choicesReachTheHandler() {
		show(6, null);
		mPanel.findViewById(R.id.pendingApprovalRespondTextView).performClick();
		show(5, null);
		mPanel.findViewById(R.id.pendingApprovalOutCancelTextView).performClick();
		show(4, null);
		mPanel.findViewById(R.id.invitationsBlockedIgnoredTextView).performClick();
		// The first two taps reach the handler directly. The blocked layout's tap calls nothing
		// yet and opens a confirmation dialog instead.
		assertEquals(Arrays.asList("accept", "revoke"), mCalls);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Allow", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Confirming with "Allow" calls unblock with the contact.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("accept", "revoke", "unblock Anna"), mCalls);
	}
}
