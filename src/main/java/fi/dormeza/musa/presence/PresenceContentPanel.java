/*
 * Shows one of five presence sub-panels for a contact, or none, chosen by that contact's presence
 * relationship. setContact stores the contact and its PresenceInfo and lays out the panel;
 * refreshContent repeats the layout pass without re-reading PresenceInfo. makePanelVisible keeps
 * at most one sub-panel visible. Taps on the respond, cancel-invitation and blocked-invitations
 * views are routed through onClick to ActionHandler callbacks, and nothing is reported when no
 * handler is set.
 */
package fi.dormeza.musa.presence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.presence.PresenceInfo;
import fi.dormeza.musa.utils.TextFormatter;

public class PresenceContentPanel extends RelativeLayout implements View.OnClickListener {

	
	/**
	 * Receiver for the user's presence actions on the current contact.
	 */
	public static interface ActionHandler {
		/** Social presence has been shared or re-shared to given contact */
		public void onSharePresence(final ContactItem contact);
		/** Social presence share has been revoked from given contact */
		public void onRevokePresence(final ContactItem contact);
		/** A social presence invitation has been accepted from given contact */
		public void onAcceptPresenceInvitation(final ContactItem contact);
		/** Social presence invitations have been allowed from given contact */
		public void onUnblockPresence(final ContactItem contact);
		
	}
	
	/**
	 * Mutually exclusive sub-panels from presence_content_panel; makePanelVisible and
	 * hideAllPanels switch between them.
	 */
	private ViewGroup mNoContentPanel;
	private ViewGroup mMessagePreviewPanel;
	private ViewGroup mPendingApprovalPanel;
	private ViewGroup mPendingApprovalOutPanel;
	private ViewGroup mInvitationsBlockedPanel;

	private ContactItem mContact;
	/**
	 * Captured once in setContact; refreshContent keeps using this instance.
	 */
	private PresenceInfo mPresenceInfo;
	
	private ActionHandler mActionHandler;
	
	public PresenceContentPanel(Context context) {
		super(context);
		setupView(context);
	}

	public PresenceContentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	
	public PresenceContentPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	public void setContact(ContactItem contact) {
		mContact = contact;
		mPresenceInfo = contact.getPresenceInfo();
		// setContact must run before refreshContent. When social presence is supported, the layout
		// pass reads mContact, which is null until this point.
		updateLayoutVisibilityByPresenceState();
	}
	
	public void setActionHander(ActionHandler handler) {
		mActionHandler = handler;
	}
	
	public void refreshContent() {
		updateLayoutVisibilityByPresenceState();
	}
	
	private void setupView(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.presence_content_panel, this);
		mNoContentPanel = (ViewGroup)findViewById(R.id.noContentLayout);
		mMessagePreviewPanel = (ViewGroup)findViewById(R.id.messagePreviewLayout);
		mPendingApprovalPanel = (ViewGroup)findViewById(R.id.pendingApprovalLayout);
		mPendingApprovalOutPanel = (ViewGroup)findViewById(R.id.pendingApprovalOutLayout);
		mInvitationsBlockedPanel = (ViewGroup)findViewById(R.id.invitationsBlockedLayout);

		// These two panels get a null click listener, so only the three action text views below
		// dispatch to onClick.
		mNoContentPanel.setOnClickListener(null);
		mMessagePreviewPanel.setOnClickListener(null);
		findViewById(R.id.pendingApprovalRespondTextView).setOnClickListener(this);	
		findViewById(R.id.pendingApprovalOutCancelTextView).setOnClickListener(this);
		findViewById(R.id.invitationsBlockedIgnoredTextView).setOnClickListener(this);
	}

	private void updateLayoutVisibilityByPresenceState() {
		// When the settings report no social presence support, every sub-panel is hidden whatever
		// the relationship.
		if (! RcsSettings.getInstance().isSocialPresenceSupported() ) {
			hideAllPanels();
			return;
		}

		switch (mContact.getPresenceRelationship()) {

			// Invitation to presence sharing sent
			// Show "Cancel Invitation" UI...
			case 5	:	makePanelVisible(mPendingApprovalOutPanel); break;
			// Received an invitation to do a presence sharing
			// Show "Respond to invitation" UI ... 
			case 6	:		makePanelVisible(mPendingApprovalPanel); break;
			// Presence sharing ongoing - Can share presence info.
			// Show "Show presence info" UI..
			case 2 :   selectAndUpdatePresenceContentPanel(); break;
			// Any other relationship: nothing to show
				default :
					// The default label sits before case 4, but the position of a case does not
					// affect matching in a switch: relationship 4 still selects the blocked panel,
					// and only unlisted values reach this branch.
					hideAllPanels();
					break;
		
			// Invitations from the contact are blocked
			case 4:			makePanelVisible(mInvitationsBlockedPanel); break;
		
				
		}
	}

	private void selectAndUpdatePresenceContentPanel() {
		String freetext = mPresenceInfo.getFreetext();
		// Empty or missing free text selects the placeholder panel instead of an empty message
		// preview.
		if (freetext == null || freetext.length() <= 0) {
			makePanelVisible(mNoContentPanel);
		} else {
			TextView textView = (TextView)findViewById(R.id.messageTextView);
			textView.setText(TextFormatter.format(mPresenceInfo.getFreetext(), 6, getContext()));
			// LinkMovementMethod lets links in the formatted text be tapped.
			textView.setMovementMethod(LinkMovementMethod.getInstance());	
			makePanelVisible(mMessagePreviewPanel);
		}
	
	}
	
	private void makePanelVisible(ViewGroup panel) {
		// Every panel other than the argument is hidden, and then the argument is shown, so
		// exactly one sub-panel ends up visible.
		if (!panel.equals(mNoContentPanel)) mNoContentPanel.setVisibility(View.GONE);
		if (!panel.equals(mMessagePreviewPanel)) mMessagePreviewPanel.setVisibility(View.GONE);
		if (!panel.equals(mPendingApprovalPanel)) mPendingApprovalPanel.setVisibility(View.GONE);
		if (!panel.equals(mPendingApprovalOutPanel)) mPendingApprovalOutPanel.setVisibility(View.GONE);
		if (!panel.equals(mInvitationsBlockedPanel)) mInvitationsBlockedPanel.setVisibility(View.GONE);
		panel.setVisibility(View.VISIBLE);
	}

	private void hideAllPanels() {
		mNoContentPanel.setVisibility(View.GONE);
		mMessagePreviewPanel.setVisibility(View.GONE);
		mPendingApprovalPanel.setVisibility(View.GONE);
		mPendingApprovalOutPanel.setVisibility(View.GONE);
		mInvitationsBlockedPanel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the matching public handler; other ids are ignored.
		switch (v.getId()) {
			 case R.id.pendingApprovalOutCancelTextView:
		         onCancelInvitationButtonClick(v);
		         break;
		     case R.id.pendingApprovalRespondTextView:
		         onRespondToInvitationButtonClick(v);
		         break;
		     case R.id.invitationsBlockedIgnoredTextView:
		    	 onPresenceShareInvitationsIgnoredButtonClick(v);
		         break;		         
		}
	}

	public void onPreviewLayoutClick(View v)
	{
	}	

	public void onSharePresenceLayoutClick(View v)
	{
		// Like the other handlers, this is a no-op until setActionHander has supplied a handler.
		if (mActionHandler != null) mActionHandler.onSharePresence(mContact);
	}
	
	public void onCancelInvitationButtonClick(View v)
	{
		if (mActionHandler != null) mActionHandler.onRevokePresence(mContact);
	}

	public void onRespondToInvitationButtonClick(View v)
	{
		if (mActionHandler != null) mActionHandler.onAcceptPresenceInvitation(mContact);
	}

	public void onPresenceShareInvitationsIgnoredButtonClick(View v)
	{
		if (mActionHandler != null) {
			// The unblock needs confirmation. The dialog cannot be dismissed with back, so the
			// user must choose Allow, which calls onUnblockPresence, or Cancel, which does
			// nothing.
			new AlertDialog.Builder(getContext())
			.setTitle(getResources().getString(R.string.presence_allow_invites_dlg_title))
			.setMessage(getResources().getString(R.string.presence_allow_invites_dlg_message, mContact.getPbName()))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.presence_allow_invites_dlg_allow), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The handler is checked again because it may have been replaced or cleared
					// while the dialog was open.
					if (mActionHandler != null) mActionHandler.onUnblockPresence(mContact);
				}
			})
			.setNegativeButton(getResources().getString(R.string.label_cancel),new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					//Do nothing here
				}
			})
			.show();
        }
	}
	

}
