/*
 * Shows the user's favourite contacts as a filterable list and, in the dual-pane layout, hosts a
 * chat fragment beside it for the selected row. Favourites come from the activity's
 * ContactListObserver through favoriteListUpdated. They are posted via the UI thread to
 * ContactHandler, which copies them into the shared static mHomeItems list and reruns the
 * adapter's filter. Two filter listeners then choose between the list, a loading message and an
 * empty-list message. Search text is kept in mSearchText and reapplied after each refresh or
 * resume. A CapabilityApi connection, made in onActivityCreated and released in onDestroy, backs
 * the refresh action and the polling indicator.
 */
package fi.dormeza.musa.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.chat.ChatSessionFragment;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.ClientApiListener;
import fi.dormeza.musa.service.api.client.CoreServiceNotAvailableException;
import fi.dormeza.musa.service.api.client.capability.CapabilityApi;
import fi.dormeza.musa.utils.RoundedRectBitmapDrawable;
import fi.dormeza.musa.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A Fragment with Favorites Element
 * 
 */
public class FavoritesListFragment extends SiltaFragment implements FavoriteContactStatusObserver, ISiltaActivityFragment {

    /**
     * Root view inflated in onCreateView and nulled in onDestroyView; most UI helpers check it for
     * null so callbacks arriving without a view do nothing.
     */
    private View mView = null;
    private ContactListObserver mContactListObserver = null;
    /**
     * The hosting activity, set in onAttach; the code casts it to Activity, ISiltaActivityIf and
     * SiltaFragmentActivity, so the host must be all of these.
     */
    protected Context mContext = null;   
    /**
     * Static, so every instance of this fragment shares one backing list for the adapter;
     * ContactHandler clears it and refills it with copies on each update.
     */
    private static ArrayList<ContactItem> mHomeItems = new ArrayList<ContactItem>();
    private ContactsListAdapter mListAdapter = null;
    private boolean mUpdateNeeded = false;
    private ListView mContactListView = null;
    private ContactHandler mHandler = null;
    private RcsSettings mSettings = null;
    /**
     * Cached copy of the settings flag for showing only RCS contacts; onResume compares it with
     * the stored setting to detect a change made elsewhere and refilter.
     */
    private boolean mShowSiltaContacts = false;
    /**
     * Becomes true once a favourites list has arrived; after that createList hides a recreated
     * list until its first filter pass completes.
     */
    private boolean mIsContactListUpdated = false;
    /**
     * Listener used for unfiltered passes (empty query); it decides between list, loading text and
     * empty text, and restores the dual-pane selection.
     */
    private Filter.FilterListener mListFilterListener = null;
    /**
     * Listener used for passes with the search text; it picks the empty message for the current
     * filter mode and updates the unknown-number row.
     */
    private Filter.FilterListener mSearchFilterListener = null;
    private SearchView mSearchView = null;
    private String mSearchText = null;
    private String mTitleStatus = null;
    private boolean mDualPane = false;
    /**
     * True while search was opened through toggleSearchViewVisibility or makeSearchViewVisible
     * rather than by the menu icon; onPrepareOptionsMenu expands the search view while it is set.
     */
    private boolean mSearchModeExternallyOpened = false;
    private CapabilityApi mCapabilityApi;

    private static final int INSERT_CONTACT_ACTIVITY_REQUEST_CODE = 1;
    /**
     * -1 means no row is selected; the value is saved under "currentPosition" and restored in
     * onActivityCreated.
     */
    private int  mCurCheckPosition = -1;   // Which position in the list is currently being displayed.

    /**
     * Chat fragment currently showing a contact's chat, or null when the side pane shows its empty
     * view; menu items, back presses, key events and activity results are routed to it.
     */
    private ChatSessionFragment mChatFragment;
    /**
     * Contact id of the checked row, remembered when a search is flushed so the list listener can
     * check the same contact again at its new position; cleared after one use.
     */
    private String mCurrentItemsContactId = null;
    private boolean mServiceRegistered = true; 
    /**
     * Set when a refresh fails because the core service is not available; handleApiConnected
     * clears it and retries the refresh.
     */
    private boolean mRefreshContactsAfterCapsApiConnected = false;

    /**
     * Logger tag
     */
    public static final String DTAG = "FavoritesListFragment";
                  
    /**
     * Query listener
     */
    private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {
        
        /**
         * Query text change
         * 
         * @param newText New text
         */
        @Override
        public boolean onQueryTextChange(String newText) {
            // In dual pane, a non-empty query clears the checked row, because filtered positions
            // no longer match the chat being shown.
            mSearchText = newText;
            if (mDualPane && mSearchText != null && !mSearchText.isEmpty()) {
                mContactListView.clearChoices();
                mCurCheckPosition = -1;
            }
            if (mListAdapter != null) {
                // The adapter receives the query length before the filter runs, then the search
                // listener handles the result.
                mListAdapter.setTextEditCount(newText.length());
                mListAdapter.getFilter().filter(newText, mSearchFilterListener);
            }			
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }
        
        /**
         * Query text submit
         * 
         * @param search Search text
         */
        @Override
        public boolean onQueryTextSubmit(String search) {
            // Submitting does nothing extra, since filtering already happens on every text change.
            return false;
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.contacts_list_view, container, false);
        
        // The dual_pane resource picks the layout mode; it is read before createView because list
        // choice mode, avatar sizing and the bottom action panel depend on it.
        mDualPane = ( mView.getResources().getBoolean(R.bool.dual_pane) );
        createView();
        return mView;
    }

    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroyView drops the list view reference and, in dual pane, removes the chat fragment
        // this view added.
        destroyView();
        mView = null;
    }
	
    
    @Override
    public void onAttach(Activity activity) {
        Log.d(DTAG, "onAttach");
        super.onAttach(activity);
        mContext = activity;
        // The handler is created on attach so favoriteListUpdated and updateMenu can post to it;
        // it holds the fragment only weakly.
        mHandler = new ContactHandler(this);
    }
	
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the host activity to implement ISiltaActivityIf, otherwise this cast throws.
        mContactListObserver = ((ISiltaActivityIf)mContext).getContactServiceObserver();
        // A fresh capability API connection is made each time the activity is created;
        // connectCapabilityApi releases any previous one.
        connectCapabilityApi();
        mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
        
        if (mContactListObserver != null) {
            mContactListObserver.registerFavoriteContactStatusObserver(this);
            // Favourites are requested only when the shared list is still empty; the loading text
            // appears when the observer itself reports no favourites yet.
            if (mHomeItems.size() == 0) {
                if (mContactListObserver.getFavoriteContactCount() == 0) {
                    showFetchingContacts();
                }
                mContactListObserver.getFavoriteContactList();
            }
        }
        setStatusTitleText(mTitleStatus);
        
        
        // Restores the saved position, switches the list to single choice so the chat row stays
        // highlighted, and opens that chat; with -1 the side pane gets the empty chat view.
        if (mDualPane) {
            // In dual-pane mode, the Chat dialogue has it's own Fragment.
            // Therefore, we need to be able to support selecting chats. 
            // When in two-pane layout, set the list view to highlight the selected list item
            if (savedInstanceState != null) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("currentPosition");
            }
            mContactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (mCurCheckPosition != -1) {
                //The checked item will be highlighted in showChatSessionItem() function
                mContactListView.setSelection(mCurCheckPosition);
            }                     
            showChatSessionItem(mCurCheckPosition);
        }

        // The indicator follows the API's polling state; any exception from the query hides it.
        try
        {
            if ( mCapabilityApi.isCapabilityPollingOngoing() )
            {
                mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
            }
        } catch(Exception e) {
            mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
        }
    	
    }
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as mSearchText and mCurCheckPosition across
        // configuration changes while the view is rebuilt through onCreateView.
        setRetainInstance(true);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        
    }
	
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onActivityCreated to reselect the same row in dual pane.
        outState.putInt("currentPosition", mCurCheckPosition);
        super.onSaveInstanceState(outState);
    }
    
    
    /**
     * Clears the list view reference so createList builds a new list on the next onCreateView.
     */
    private void destroyView() {
        mContactListView = null;       
        if (mDualPane) { // this fragment is in 2-pane layout, the chat fragment (mChatFragment) is added to this view
            try
            {
                boolean activityFinishing;
                // A null context counts as finishing; then the chat fragment is neither notified
                // nor removed, since the whole activity is going away.
                if ( mContext != null && !((Activity)mContext).isFinishing() )
                {
                    activityFinishing = false;
                } else {
                    activityFinishing = true;
                }
                if ( !activityFinishing && mChatFragment != null ) {
                    mChatFragment.onFragmentFocusLost();
                }
                ChatSessionFragment currentFragment =
                    (ChatSessionFragment) getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
                boolean fragmentAddedInThisView = false;
                // The chat fragment counts as added by this view only when its arguments carry
                // "view" equal to 1, the value showChatSessionItem passes to newInstance.
                if (!activityFinishing && currentFragment != null && currentFragment.isAdded() && currentFragment.isFragmentsViewCreated()) {
                    Bundle args = currentFragment.getArguments();
                    if (args != null) {
                        fragmentAddedInThisView = (1 == args.getInt("view"));
                    } else {
                        fragmentAddedInThisView = false;
                    }
                }
                if (fragmentAddedInThisView) {
                    FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(currentFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // commitAllowingStateLoss lets the removal run even after state has been
                    // saved; executePendingTransactions applies it at once, before this view is
                    // gone.
                    ft.commitAllowingStateLoss();
                    getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
                }
            }
            catch (Exception e) {
            }
            finally
            {
                // The reference is cleared in finally so it is dropped even when removal threw.
                mChatFragment = null;
            }
        }
    }
	
	/**
	 * Display the chat at position 'index' in the list.
	 * If index = -1 make sure there are no existing Chat Fragments
	 */
	void showChatSessionItem(int index) {
		// The index is stored first, so it is kept even in single-pane mode where nothing else
		// happens.
		mCurCheckPosition = index;
		if (mDualPane) 
		{
			// We can display everything in-place with fragments, so update the list to highlight the selected item and show the data.
			mContactListView.setItemChecked(index, true);
			
			// Two paths follow: a chat fragment already added by this view is hidden, given a new
			// intent and shown again; otherwise a new fragment replaces the container contents.
			ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
			boolean fragmentAddedInThisView = false;
			if (currentFragment != null && currentFragment.isAdded() && currentFragment.isFragmentsViewCreated()) {
				Bundle args = currentFragment.getArguments();
				if (args != null) {
					fragmentAddedInThisView = (1 == args.getInt("view"));
				} else {
					fragmentAddedInThisView = false;
				}
			}

			if (fragmentAddedInThisView) {
				// is it visible
				if (currentFragment.isVisible()) {
					// hide the fragment
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
				}

				// send intent to currently displayed fragment
				Intent intent;
				// Index check, for example index 3 with 5 rows opens that contact's chat, while -1
				// or 5 sends the empty-view intent and clears mChatFragment.
				if (mCurCheckPosition != -1 && mListAdapter.getCount() != 0 && mListAdapter.getCount() > index && index >= 0) {
					intent = createIntent(mListAdapter.getItem(index), false);
					mChatFragment = currentFragment;
				} else {
					intent = createIntent(null, true);
					mChatFragment = null;
				}

				// The fragment is hidden while it switches to the new intent and shown again
				// afterwards, each with a fade transition.
				currentFragment.onNewIntentReceived(intent); 
	
				// show the fragment
				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.show(currentFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			} else {
				// create new chat view to its own fragment
				ChatSessionFragment fragment;
				// Same index check as above; the new fragment gets the index, the chat intent and
				// the view marker 1 that later lets this class recognise it.
				if (mCurCheckPosition != -1 && mListAdapter.getCount() != 0 && mListAdapter.getCount() > index && index >= 0) {
					fragment = ChatSessionFragment.newInstance(
							index, 
							createIntent(mListAdapter.getItem(index), false),
							1);
					mChatFragment = fragment;
				} else {
					fragment = ChatSessionFragment.newInstance(
							index, 
							createIntent(null, true), 
							1);
					mChatFragment = null;
				}

				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.chat_fragment, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			}
			// Posts a menu rebuild, which also closes any open search.
			updateMenu();
		}
	}
		
	/**
	 * Builds the intent for ChatSessionFragment; a null item or showEmpty gives an intent that
	 * only asks for the empty view.
	 */
	private Intent createIntent(ContactItem item, boolean showEmpty)
	{
		Intent intent = new Intent();
		if (item != null && !showEmpty) 
		{
			String number = item.getPhoneNumber();
			// Open chat
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("contact", number);
			// When ChatUtils knows no contact for the number, a minimal ContactItem is built with
			// that number as its primary mobile number, the list item's alias and RCS status set
			// to true.
			ContactItem contact = ChatUtils.getContactItem(number);
			if (contact == null)
			{
				ContactItem newEntry = new ContactItem();
				ArrayList<ContactPhoneNumbers> list = new ArrayList<ContactPhoneNumbers>();
				ContactPhoneNumbers newNumber = new ContactPhoneNumbers();
				newNumber.setPhoneNumber(number);
				newNumber.setPrimaryStatus(true);
				newNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
				list.add(newNumber);
				newEntry.setPhoneNumList(list);
				newEntry.setAlias(item.getAlias());
				newEntry.setRcsContactStatus(true);
				contact = newEntry;
			}
			intent.putExtra("contactItem",contact);
			// Marks this side as the one opening the chat, with the on-screen keyboard not opened.
			intent.putExtra("isOriginator", true);
			intent.putExtra("chatOpenVkb",false);
		}
		else
		{
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("showEmptyView", true);
		}
		return intent;
	}
	
	private void createView() {
	    // If settings are unavailable, mShowSiltaContacts stays false and the list shows all
	    // contacts.
	    mSettings = RcsSettings.getInstance();
		if (mSettings != null)
		{
			mShowSiltaContacts = mSettings.showSiltaContacts();
		}
		// createList needs mShowSiltaContacts first, because it chooses the adapter's filter flags
		// from it.
		createList();
		
        if (mDualPane)
        {
            // The bottom action panel is only used in the dual-pane layout.
            mView.findViewById(R.id.bottomActionMenuButtonPanel).setVisibility(View.VISIBLE);        
        }

        mListFilterListener = new Filter.FilterListener() {

			@Override
			public void onFilterComplete(int count) {
				if (mView != null)
				{
					mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
					mContactListView.setVisibility(View.VISIBLE);
					// Zero rows picks the message: loading while the observer has no favourites
					// and its fetch is unfinished, the empty message once the fetch is finished,
					// and loading in every other case, including a null observer.
					if (count == 0)
					{				
						if (mContactListObserver != null && mContactListObserver.getFavoriteContactCount() == 0 && !mContactListObserver.isContactFetchFinished())
						{
							showFetchingContacts();
						}
						else if (mContactListObserver != null && mContactListObserver.isContactFetchFinished())
						{
							showNoJoynContacts();
						}
						else
						{
							showFetchingContacts();
						}
					}
					else 
					{
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
						int itemCount = 0;
						if (mListAdapter != null)
						{
							itemCount = mListAdapter.getCount();
						}
						// The list counts as ready when the adapter has rows or the fetch has
						// finished; otherwise, in RCS-only mode, the loading text stays.
						if (itemCount > 0 || (mContactListObserver != null && mContactListObserver.isContactFetchFinished()))
						{
							hideNoContactsText();
							
					        // Refresh details fragment if in dual-pane mode
							if (mDualPane) {
			                    // With a kept position the chat is reopened; otherwise, when a
			                    // one-to-one chat is open and closeSearchViewOnChatFragmentChange
			                    // remembered a contact id, that contact's new row is found and
			                    // checked.
			                    if (mCurCheckPosition != -1) {
			                        showChatSessionItem(mCurCheckPosition);
			                    } else if (mChatFragment != null && 
			                    		   mCurrentItemsContactId != null && 
			                    		   mChatFragment.isGroupChat() == false) {
                                    // set correct chat to highlight when list is refreshed
                                    int index = getChatItemIndexByContactId(mCurrentItemsContactId);
                                    // The found index is checked against the list view's row count
                                    // before it is used.
                                    if (index != -1 && index < mContactListView.getCount()) {
                                        mCurCheckPosition = index;
                                        mContactListView.setItemChecked(index, true);
                                        setListSelection();
                                    }
			                    }
			                    // Cleared after one use so a stale id is not matched on later
			                    // refreshes.
			                    mCurrentItemsContactId = null;
			                }
						}
						else if (mShowSiltaContacts) 
						{
							showFetchingContacts();
						}
					}		
				}
			}		
		};
		
		mSearchFilterListener = new Filter.FilterListener() {

			@Override
			public void onFilterComplete(int count) {
				if (mView != null)
				{
					// Zero matches shows the empty message for the current filter mode; any match
					// shows the list and hides the empty texts.
					if (count == 0)
					{
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
						if (mShowSiltaContacts)
						{
							showNoJoynContacts();
						}
						else
						{
							showNoContacts();
						}
					}
					else
					{
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
						hideNoContactsText();
					}
					// Runs after every search pass so the unknown-number row follows the current
					// text.
					showSearchFieldNumberIfNeeded();
				}
			}
		};
				
		// Unknown number needs image
		setupUnknownNumberTextPhoto();     
	}    
		
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	
	@Override
	public void onResume() 
	{
	    super.onResume();
		Log.d(DTAG, "onResume");
		if (mContactListObserver != null) 
		{
		    Log.d(DTAG, "onResume getFavoriteContactList");
			// Favourites are requested again on every resume.
			mContactListObserver.getFavoriteContactList();
		}
		if (mSettings != null)
		{
			// When the setting changed while the fragment was away, the adapter flags are switched
			// and an unfiltered pass is run; mListFilterListener then picks the visible messages.
			if (mShowSiltaContacts != mSettings.showSiltaContacts())
			{
				mShowSiltaContacts = mSettings.showSiltaContacts();
				if (mShowSiltaContacts)
				{
					mListAdapter.setContactListFilterFlags(ContactsListAdapter.FILTER_RCS_CONTACTS);
				}
				else
				{
					mListAdapter.setContactListFilterFlags(ContactsListAdapter.FILTER_RCS_CONTACTS | ContactsListAdapter.FILTER_OTHER_CONTACTS);
				}
				mListAdapter.getFilter().filter("", mListFilterListener);
			}
			else if (mContactListObserver.getContactCount() == 0 && !mContactListObserver.isContactFetchFinished())
			{
				showFetchingContacts();
			}
			else if (mShowSiltaContacts && mListAdapter.getCount() == 0 )
			{				
				showNoJoynContacts();
			}
			else if (!mShowSiltaContacts && mListAdapter.getCount() == 0 )
			{				
				showNoContacts();
			}
			else
			{
				hideNoContactsText();
			}
		}		

		// A kept search is restored: the view is expanded, its text refilled without submitting,
		// and the search filter rerun.
		if (mSearchText != null && mSearchText.length() > 0) 
		{
			mSearchView.setIconified(false);
			mSearchView.setQuery(mSearchText, false);
			mListAdapter.getFilter().filter(mSearchText, mSearchFilterListener);
			mSearchView.setVisibility(View.VISIBLE);
		}

        // Refreshes the polling indicator; any exception hides it.
        try
		{
			if ( mCapabilityApi.isCapabilityPollingOngoing() )
			{
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
			} else {
			    mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
			}
		} catch(Exception e) {
		    mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
		}
		
		// Errors while reading the title from the activity are ignored.
		try {
		    mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
		    setStatusTitleText(mTitleStatus);
		} catch (Exception e) {
		}
	}
	
    
    @Override
    public void onDetach() {
        Log.d(DTAG, "onDetach");
        super.onDetach();       
    }
	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(DTAG, "onDestroy");
	    if (mContactListObserver != null)
	    {
	    	// Matches the registration made in onActivityCreated.
	    	mContactListObserver.unregisterFavoriteContactStatusObserver(this);
	    }
	    // The listener is removed before disconnecting so no connect callback arrives after
	    // destruction.
	    mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
	    mCapabilityApi.disconnectApi();
	    if(mListAdapter != null){
	    	// The adapter's bitmap cache is released when it exists.
	    	mListAdapter.releaseBitmapCache();
	    }
	}		
	
	
    @Override
	public void onPause() {
	    super.onPause();
	}	
	
    
    @Override
	public void onStop() { 
        super.onStop();
    }
    	
	/**
	 * Opens the contacts app's insert screen; any exception, such as no activity handling the
	 * intent, is ignored.
	 */
	public void openAddContactUi() {
		try {
			Intent i = new Intent(Intent.ACTION_INSERT);
			i.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(i, INSERT_CONTACT_ACTIVITY_REQUEST_CODE); // sub-activity
		} catch (Exception e) {
		}
	}
	
	
	public boolean isSearchModeExternallyOpened() {
		return mSearchModeExternallyOpened;
	}
		
	
    public void toggleSearchViewVisibility() {
		// Flips the current external search state.
		makeSearchViewVisible(!isSearchModeExternallyOpened());
    }
	
	
	/**
	 * Update search fragment visibility when Tablet mode is on.
	 */
    public void makeSearchViewVisible(boolean visible) {
		// Only a real change updates the flag; closing also clears the filter and the kept search
		// text, while the menu is rebuilt in either case.
		if (mSearchModeExternallyOpened != visible) {
			mSearchModeExternallyOpened = visible;
			if (!visible) {
				// flush search
				if (mListAdapter != null) {
					mListAdapter.setTextEditCount(0);
					mListAdapter.getFilter().filter("");
				}
				mSearchText = null;
			}
		}
		updateMenu();
	}

    /**
     * The unknown-number row shows an avatar only when the adapter shows avatars: the
     * empty-contact image drawn as a rounded rectangle with the contact list corner radius.
     */
    private void setupUnknownNumberTextPhoto() {
        // set unknown number button
        ImageView photo = (ImageView) mView.findViewById(R.id.search_avatar);
        if (mListAdapter.getShowAvatars() ) {
            photo.setVisibility(View.VISIBLE);
            Bitmap badgeBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.bg_contact_list_empty_contact_image);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImageDrawable(new RoundedRectBitmapDrawable(badgeBitmap,
                    mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius), 0));
        }
        else {
            photo.setVisibility(View.GONE);
        }
    }
		
	/**
	 * Builds the list only when no list view exists, that is after onCreateView following
	 * construction or destroyView.
	 */
	private void createList() {
        if (mContactListView == null) {
            // With an empty shared list the progress bar shows until ContactHandler fills the list
            // and hides it.
            if (mHomeItems.size() == 0) {
                showProgressBar(true);
                mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
            }

            mContactListView = (ListView) mView.findViewById(R.id.contactsListView);
            // The adapter is backed by the shared mHomeItems list.
            mListAdapter = new ContactsListAdapter(mContext, R.layout.contact_item, mHomeItems, mDualPane);
            if (mShowSiltaContacts) {
                mListAdapter.setContactListFilterFlags(ContactsListAdapter.FILTER_RCS_CONTACTS);
            } else {
                mListAdapter.setContactListFilterFlags(ContactsListAdapter.FILTER_RCS_CONTACTS | ContactsListAdapter.FILTER_OTHER_CONTACTS);
            }
            mContactListView.setAdapter(mListAdapter);
            mContactListView.setFastScrollEnabled(true);
            // When favourites already arrived earlier, the recreated list stays invisible until
            // the unfiltered pass finishes and mListFilterListener shows it.
            if (mIsContactListUpdated) {
                mContactListView.setVisibility(View.INVISIBLE);
                mListAdapter.getFilter().filter("", mListFilterListener);
            }

            // Single pane always shows avatars; dual pane measures the right pane's width and
            // shows them only when Utils reports enough room.
            int width = mView.getResources().getDisplayMetrics().widthPixels;
            if (mDualPane) {
                width = Utils.getRightDualLayoutPaneWidth(mContext);
            }
            if ( !mDualPane || Utils.isEnoughSpaceForAvatars(width, mContext)) {
                mListAdapter.setShowAvatars(true);
                mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.VISIBLE);
            } else {
                mListAdapter.setShowAvatars(false);
                mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.GONE);
            }

            mContactListView.setOnScrollListener(new AbsListView.OnScrollListener(){

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }                
  
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // The floating letter header follows the first visible row.
                    setHeaderText(firstVisibleItem);
                }
            });

            mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onItemClick(AdapterView<?> contactList, View view, int position, long id)
                {
                    // In dual pane a click opens the chat in the side pane; otherwise the chat
                    // activity starts, with a scene transition on Lollipop and later.
                    if (mDualPane) {
                        showChatSessionItem(position);
                    } else {
                        Intent intent;
                        ContactItem contactItem;
                        contactItem = mListAdapter.getItem(position);
                        intent = new Intent();
                        intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
                        intent.putExtra("contactItem", contactItem);
                        intent.putExtra("isOriginator", true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().startActivity(intent,
                                    ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        }
                        else {
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }
		
	private void setHeaderText(int firstVisibleItem)
	{
		// The header is the default-locale upper case of the first character of the row's pbName,
		// for example "anna" gives "A"; rows outside the adapter's count are skipped.
		if (mListAdapter != null && mListAdapter.getCount() > 0 && firstVisibleItem < mListAdapter.getCount() ) {
			ContactItem contactItem = mListAdapter.getItem(firstVisibleItem);
			if(contactItem != null) {
				String initial = contactItem.getPbName().substring( 0, 1);
				TextView alphabeticValue = (TextView) mView.findViewById(R.id.visibleAlphabetText);			
				alphabeticValue.setText(initial.toUpperCase(Locale.getDefault()));
			}	
		}
	}
	
	public void onInviteContactsSelected() {
		Intent intent = new Intent(mContext, InviteContactsActivity.class);
		// Opens the invite screen in chat-selection mode; no-history keeps it off the back stack.
		intent.putExtra("chat_select", true);					
		intent.putExtra("selection_mode_text", 3);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);		
	}
	
    public void showProgressBar(boolean show)
    {
        // Without a view there is nothing to show or hide.
        if (mView != null) {
            ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.contacts_list_progressbar);

            if(show)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Finds the first row with the same contact id, returns whether its name, icon and RCS status
	 * already matched, and then updates it in place; a null item, empty id or no match returns
	 * false.
	 */
	private boolean updateContactItem(ContactItem item)
	{
		boolean ret = false;
		if (item != null && item.getContactId() != null && item.getContactId().length() != 0)
		{
			for (int i=0;i<mHomeItems.size();i++)
			{
				if (mHomeItems.get(i).getContactId() != null)
				{
					if (mHomeItems.get(i).getContactId()!= null && mHomeItems.get(i).getContactId().equals(item.getContactId()))
					{
						ret = mHomeItems.get(i).contactNameAndIconAndRcsStatusEquals(item);
						mHomeItems.get(i).update(item);
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void favoriteListUpdated(final ArrayList<ContactItem> contactlist) {
	    ((Activity)mContext).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                // Nothing is done once the activity is finishing.
	                if (!((Activity)mContext).isFinishing()) {
                        /*
                         * Display or hide capability polling ongoing indicator
                         * in favorites list based on RcsSettings customer
                         * variant setting
                         */
                        if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
                            mView.findViewById(R.id.refreshContactsStatusLayout).
                                setVisibility(View.GONE);
                        }

                        mIsContactListUpdated = true;
                        Message msg = mHandler.obtainMessage();
                        Bundle data = new Bundle();								
                        // A clone goes into the message, so later changes to the observer's list
                        // do not alter what the handler receives.
                        data.putParcelableArrayList("contactlist", (ArrayList<ContactItem>) contactlist.clone());
                        data.putBoolean("finished", true);
                        msg.setData(data);					
                        msg.what = ContactHandler.HANDLER_FILL_CONTACT_LIST;
                        mHandler.sendMessage(msg);
                        mUpdateNeeded = false;
                    }
                }
	        });		
	}
	
	@Override
	public void favoriteContactUpdated(ContactItem item) {	
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep the fragment alive; messages are
	 * dropped once the fragment is gone or its activity is finishing.
	 */
	static class ContactHandler extends Handler 
	{
		private final WeakReference<FavoritesListFragment> mFragment; 
		
		/**
		 * Message codes: 4 replaces the whole list, 6 updates one contact.
		 */
		public static final int HANDLER_FILL_CONTACT_LIST = 4;
		public static final int HANDLER_UPDATE_CONTACT = 6;
		
		ContactHandler(FavoritesListFragment fragment) 
		{
			mFragment = new WeakReference<FavoritesListFragment>(fragment); 
		}	
		
		@Override
		public void handleMessage(Message msg)			
		{
			FavoritesListFragment fragment = mFragment.get();
			if (fragment != null && !((Activity)fragment.mContext).isFinishing())
			{
				switch(msg.what)
				{
					case HANDLER_FILL_CONTACT_LIST:
						if (fragment.mListAdapter != null && mHomeItems != null)
						{
							ArrayList<ContactItem> contactlist;
							contactlist = msg.getData().getParcelableArrayList("contactlist");
							// The shared list is refilled with copies, handed to the adapter, the
							// progress bar hidden, and the filter rerun with the current search
							// text or an empty query.
							mHomeItems.clear();
							fillArray(contactlist, mHomeItems);
							fragment.mListAdapter.updateItemArray(mHomeItems);
							
							fragment.showProgressBar(false);
                            if (fragment.mSearchText != null) {
                                fragment.mListAdapter.getFilter().filter(fragment.mSearchText, fragment.mSearchFilterListener);
                            }
                            else {
                                fragment.mListAdapter.getFilter().filter("", fragment.mListFilterListener);
                            }
						}
						break;
					case HANDLER_UPDATE_CONTACT:
						if (fragment.mListAdapter != null && mHomeItems != null)
						{
							// Expects "position" and "contact" in the data; the position is
							// checked only against the shared list's size.
							int position = msg.getData().getInt("position");
							ContactItem contact = msg.getData().getParcelable("contact");
							if (mHomeItems.size() > position)
							{
								boolean sameItem = false;
								// Both modes update the stored item; in RCS-only mode a changed
								// item also reruns the filter, or shows the loading text while no
								// contacts are fetched.
								if (!fragment.mShowSiltaContacts)
								{
									sameItem = fragment.updateContactItem(contact);
								}
								else if (fragment.mShowSiltaContacts)
								{
									sameItem = fragment.updateContactItem(contact);
									if (!sameItem)
									{
										if (fragment.mContactListObserver != null && fragment.mContactListObserver.getContactCount() == 0 && !fragment.mContactListObserver.isContactFetchFinished())
										{
											fragment.showFetchingContacts();
										}
										else if (fragment.mSearchText != null)
										{
											fragment.mListAdapter.getFilter().filter(fragment.mSearchText, fragment.mSearchFilterListener);			
										}
										else
										{
											fragment.mListAdapter.getFilter().filter("", fragment.mListFilterListener);
										}
									}
								}
								// The adapter is refreshed only when something actually changed.
								if (!sameItem)
								{
									fragment.mListAdapter.notifyDataSetChanged();
								}
							}
						}						
						break;
					default:
						super.handleMessage(msg);
						break;
				}								
			}
			else
			{
				Log.d(DTAG, "ContactHandler::handleMessage activity finishing");
			}
		}		
	}

	
    /**
     * The unknown-number row appears only when every character of the search text is dialable by
     * PhoneNumberUtils, for example "040123" shows it, while "anna" or "040 123" with a space
     * hides it.
     */
    private void showSearchFieldNumberIfNeeded() {
        if (mView != null) {
            View unknownNumberText = mView.findViewById(R.id.unknownNumberLayout);
            if (mSearchText != null && mSearchText.length() > 0) {
                for (int i = 0; i < mSearchText.length(); i++) {
                    if (!PhoneNumberUtils.isDialable(mSearchText.charAt(i))) {
                        unknownNumberText.setVisibility(View.GONE);
                        return;
                    }
                }
                TextView text = (TextView) mView.findViewById(R.id.search_contact_name);
                text.setText(mSearchText);
                text.setVisibility(View.VISIBLE);
                // The number is kept in the view tag so the click handler reads the text that was
                // current when the row was shown.
                unknownNumberText.setTag(mSearchText);
                unknownNumberText.setVisibility(View.VISIBLE);
                unknownNumberText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // A click builds a ContactItem with just that number as its primary
                            // number and opens its contact card; exceptions are ignored.
                            String number = (String) v.getTag();
                            if (number != null) {                                                                
                                ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
                                ContactItem contact = new ContactItem();
                                ContactPhoneNumbers phoneNumber = new ContactPhoneNumbers();
                                phoneNumber.setPhoneNumber(number);
                                phoneNumber.setPrimaryStatus(true);
                                numbers.add(phoneNumber);
                                contact.setPhoneNumList(numbers);

                                Intent intent = ContactsCardActivity.createIntent(contact);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            } else {
                // An empty search clears the row's text and tag and hides it.
                TextView text = (TextView) mView.findViewById(R.id.search_contact_name);
                text.setText("");
                unknownNumberText.setTag("");
                unknownNumberText.setVisibility(View.GONE);
            }
        }
    }		
	
	/**
	 * Empty message for RCS-only mode, with an underlined clickable line that switches the list to
	 * all contacts.
	 */
	private void showNoJoynContacts()
	{
	    if (mView != null) {
            TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);
            if (emptyListText != null) {
                emptyListText.setText(getString(R.string.label_no_joyn_contacts));
                emptyListText.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
            }
            
            if(("airbus".equals("OPENRCS") ||
                    "airbus".equals("newnet") ||
                    "airbus".equals("newnetbeta"))
                    && (mSearchText == null || mSearchText.isEmpty())) {
                mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.invitePeopleToSiltaButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View button) {
                        onInvitePeopleToSiltaButtonClick(button);
                    }                    
                });
            }

            TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
            if (textDetailed != null) {
                textDetailed.setVisibility(View.VISIBLE);
                textDetailed.setClickable(true);
                textDetailed.setTextColor(getResources().getColor(R.color.general_accented_background)); 
                String text = getResources().getString(R.string.label_show_all_contacts);
                SpannableString content = new SpannableString(text);
                content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                textDetailed.setText(content);
                textDetailed.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onShowAllContactsClick(v);                       
                    }                    
                });
            }
        }
	}	
	
	/**
	 * Empty message for all-contacts mode; the invite button and detail line are hidden.
	 */
	private void showNoContacts()
	{
	    if (mView != null) {
            TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);
            if (emptyListText != null) {
                emptyListText.setText(getString(R.string.label_no_contacts));
                emptyListText.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
            }
            mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);

            TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
            if (textDetailed != null) {
                textDetailed.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Hides every empty-list text and brings back the letter header.
	 */
	private void hideNoContactsText()
	{
	    if (mView != null) {
            TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);
            if (emptyListText != null) {
                emptyListText.setVisibility(View.GONE);
                mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
            }
            mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);

            TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
            if (textDetailed != null) {
                textDetailed.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * Shows the loading text in the empty-list area and hides the invite button.
	 */
	private void showFetchingContacts()
	{
		Log.d(DTAG, "showFetchingContacts");
		if (mView != null)
		{
			TextView text = (TextView) mView.findViewById(R.id.noContactsStatusText);
			if (text != null)
			{
				text.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.label_loading_contacts));
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);

			TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
			if (textDetailed != null) {
				textDetailed.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	/**
	 * Stores the setting as all contacts, switches adapter flags, and refilters with the search
	 * text if any, so the matching listener updates the messages.
	 */
	private void onShowAllContactsClick(View v)
	{
		Toast.makeText(mContext.getApplicationContext(), R.string.change_filtering_options_later_via_settings_toast, Toast.LENGTH_LONG).show();
		
		mSettings.setShowSiltaContacts(false);
		mShowSiltaContacts = false;
		mListAdapter.setContactListFilterFlags(ContactsListAdapter.FILTER_RCS_CONTACTS | ContactsListAdapter.FILTER_OTHER_CONTACTS);
		String filter = "";
		if (mSearchText != null && !mSearchText.isEmpty())
		{
			filter = mSearchText;
		}
		
		if (!filter.isEmpty())
		{
			mListAdapter.getFilter().filter(filter, mSearchFilterListener);
		}
		else
		{
			mListAdapter.getFilter().filter(filter, mListFilterListener);
		}
	}
	
	private void onInvitePeopleToSiltaButtonClick(View v)
	{
		((SiltaFragmentActivity)mContext).enableHapticFeedBack(v);
		onInviteContactsSelected();
	}
	
	/**
	 * Null text or a missing view is ignored; empty text hides the status line; otherwise it is
	 * shown and stored in mTitleStatus.
	 */
	private void setStatusTitleText(String text)
	{
		if (mView != null && text != null)
		{
			TextView textView = (TextView) mView.findViewById(R.id.contactsListStatusText); 
			
			if (textView == null)
			{
				return;
			}
			else
			{
				if (text != null && text.length() != 0)
				{
					textView.setVisibility(View.VISIBLE);
					textView.setText(text);
				}
				else
				{
					textView.setVisibility(View.GONE);
				}
				mTitleStatus = text;
			}
		}		
	}	
	
	/**
	 * Update menu
	 */
	private void updateMenu() {
		// Posted to the handler so it runs after the current work; it closes the search and
		// invalidates the menu, which calls onPrepareOptionsMenu again.
		mHandler.post(new Runnable() {
			public void run() {
			    try {                        
    				closeSearchViewOnChatFragmentChange();
		            getSherlockActivity().supportInvalidateOptionsMenu();	
			    } catch (Exception e) {
			    }		            
		    }
		});
    }
	
	//
	// set selected list item highlighted
	//
	private void setListSelection() {
		// Runs 30 ms later on the handler and reads mCurCheckPosition at that time; exceptions are
		// ignored.
		mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mCurCheckPosition != -1) {
                        mContactListView.setSelection(mCurCheckPosition);                                    
                    }
                } catch (Exception e) {
                }
            }
        }, 30);
    }
	
	/**
	 * callback from the menu
	 * 
	 * @param item
	 *            The selected menu item
	 * @return Result
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; any other item goes to the chat fragment in dual pane,
		// else false.
		boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_item_refresh_contacts:
            {
                startContactListRefresh();           
            }
            break;
            case R.id.menu_item_new_contact:
            {
                openAddContactUi();
            }
            break;
            case R.id.invite_contacts_menu_item:
            {
                onInviteContactsSelected();
            }
            break;			
            default:
                if (mDualPane && mChatFragment != null) {
                    ret = mChatFragment.optionsItemSelected(item);
                } else {
                    ret = false;
                }
                break;
        }
		return ret;
	}	
	

	@Override
	@SuppressLint("NewApi")
	public void onPrepareOptionsMenu(Menu menu) {
		// Each of this fragment's own menu items is hidden in dual pane.
		boolean showChatMenuItem = !mDualPane;
		boolean showAddContactMenuItem = !mDualPane;
		boolean showSettingsMenuItem = !mDualPane && !RcsSettings.getInstance().isSocialPresenceSupported();
		boolean showSearchMenuItem = !mDualPane;
		boolean showInviteContactsMenuItem = !mDualPane && (
        			 "airbus".equals("OPENRCS") ||
        			 "airbus".equals("newnet") ||
        			 "airbus".equals("newnetbeta"));


        // One customer variant never shows the chat and new-contact items.
        if (!mSettings.getCustomerVariant().equalsIgnoreCase("airbus")) {
            menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
            menu.findItem(R.id.menu_item_new_contact).setVisible(showAddContactMenuItem);
        } else {
            menu.findItem(R.id.menu_item_chat).setVisible(false);
            menu.findItem(R.id.menu_item_new_contact).setVisible(false);
        }
        // Refresh is offered only in single pane while the service is registered.
        menu.findItem(R.id.menu_item_refresh_contacts).setVisible(
                mDualPane ? false : RcsSettings.getInstance().isServiceRegistered());
		menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
		menu.findItem(R.id.menu_item_search).setVisible(showSearchMenuItem);
		menu.findItem(R.id.invite_contacts_menu_item).setVisible(showInviteContactsMenuItem);
		menu.findItem(R.id.menu_refresh_list).setVisible(false);	


		setChatButtonVisibility(RcsSettings.getInstance().isServiceActivated());        

		// An open chat fragment adds its own items, minus add-participants; otherwise chat items
		// are hidden.
		if (mDualPane && mChatFragment != null) {
		    mChatFragment.prepareOptionsMenu(menu);			
			menu.findItem(R.id.menu_item_add_participants).setVisible(false);
		} else {
			ChatSessionFragment.hideChatItemsFromMenu(getSiltaActivity(), menu);
		}

        // get reference to search view
        if (mDualPane && !isDetached()) {
            // In dual pane the search view lives in the activity layout and stays hidden until
            // opened; otherwise it is the search item's action view.
            mSearchView = (SearchView) getActivity().findViewById(R.id.fragmentSearchView);
            mSearchView.setVisibility(View.GONE);
        }
        else {
            mSearchView = (SearchView) menu.findItem(R.id.menu_item_search).
                getActionView();
        }

        // Listeners are rebound on every prepare because the search view may be a different
        // instance.
        mSearchView.setOnQueryTextListener(mQueryListener);
		mSearchView.setQueryHint(mContext.getString(R.string.hint_search));
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMenuItemVisibilitiesForSearchMode(menu);
				v.requestFocus();
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
                // Closing restores the visibilities computed in this prepare, clears the filter
                // and ends external search mode; mSearchText is cleared even if that failed.
                try {
                    menu.findItem(R.id.menu_item_refresh_contacts).setVisible(
                        mDualPane ? false : RcsSettings.getInstance().isServiceRegistered());

                    if (!mSettings.getCustomerVariant().equalsIgnoreCase("airbus")) {
                        menu.findItem(R.id.menu_item_new_contact).setVisible(showAddContactMenuItem);
                        menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
                    } else {
                        menu.findItem(R.id.menu_item_new_contact).setVisible(false);
                        menu.findItem(R.id.menu_item_chat).setVisible(false);
                    }
                    menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
                    menu.findItem(R.id.invite_contacts_menu_item).setVisible(showInviteContactsMenuItem);

                    if (mListAdapter != null) {
                        mListAdapter.setTextEditCount(0);
                        mListAdapter.getFilter().filter("");
                    }
                    if (mSearchModeExternallyOpened) {
                        mSearchModeExternallyOpened = false;
                        updateMenu();
                    }
                } catch (Exception e) {
                    Log.d(DTAG, "SearchView:onClose", e);
                }
                mSearchText = null;
                return false;
            }
        });
		// External search mode expands the view and hides the other menu items.
		if (isSearchModeExternallyOpened()) {
			setMenuItemVisibilitiesForSearchMode(menu);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchView.setIconified(false);
			mSearchView.requestFocus();
		}
    }

    public List<String> getItemsForBottomActionMenuDropdown() {
        // The bottom menu dropdown items come from a string array resource.
        String[] array = getResources().getStringArray(R.array.contacts_fragment_tablet_menu);
        return Arrays.asList(array);
    }

	/**
	 * Search mode hides the new-contact, chat, settings, invite and refresh items.
	 */
	private void setMenuItemVisibilitiesForSearchMode(Menu menu) {
		menu.findItem(R.id.menu_item_new_contact).setVisible(false);
		menu.findItem(R.id.menu_item_chat).setVisible(false);
		menu.findItem(R.id.menu_item_settings).setVisible(false);
		menu.findItem(R.id.invite_contacts_menu_item).setVisible(false);
		menu.findItem(R.id.menu_item_refresh_contacts).setVisible(false);
	}
	
	/**
	 * Restore fragment into initial state before focus lost
	 */
    @Override
    public void onTabFocusLost() {
        // Notifies the chat fragment, refreshes the title and collapses search to an empty,
        // cleared state; errors in any step are ignored.
        try {
            if (mChatFragment != null) {
                mChatFragment.onFragmentFocusLost();
            }

            try {
                mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
                setStatusTitleText(mTitleStatus);
            } catch (Exception e) {
            }

            try {
                if (mSearchView != null) {
                    mSearchView.setQuery("", false);		    
                    mSearchView.clearFocus();

                    if (!mSearchView.isIconified()) {
                        mSearchView.setIconified(true);
                    }

                    mListAdapter.setTextEditCount(0);
                    mListAdapter.getFilter().filter("");
                    if (mDualPane) {
                        mSearchView.setVisibility(View.GONE);
                    }
                    mSearchModeExternallyOpened = false;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        
        }
    }
	

    @Override
    public void handleServiceStatusChanged(boolean registered,
            boolean activated, String statusText) {
        // Updates the title and chat button, stores the registered flag and tells the chat
        // fragment about registration.
        setStatusTitleText(statusText);
        setChatButtonVisibility(activated);
        mServiceRegistered = registered;        

        if (mChatFragment != null ) {
            mChatFragment.onRegistrationStatusChanged(registered);
        }
    }
    
    @Override
    public boolean onBackPressed() {
        // Back handling in order: close the chat's share menu, then collapse an expanded search,
        // then in dual pane return the side pane to its empty view or finish the activity; returns
        // true when consumed.
        boolean handled = false;    
        // handle possible active menu
        if (mChatFragment != null && mChatFragment.isShareMenuOpen() ) {
            mChatFragment.closeShareMenu();
            handled = true;
        } else if (mSearchView != null) {
            if (!mSearchView.isIconified()) {
                //try to collapse search
                mSearchView.setQuery(null, false);
                mSearchView.setIconified(true);
                if (mDualPane) {                            
                    mSearchView.setVisibility(View.GONE);
                }
                mSearchModeExternallyOpened = false;
                handled = true;                
            }
        }
        // go back to select chat mode if we are dualpane
        if (!handled && mDualPane) {
            if (mChatFragment != null) {
                mChatFragment.onNewIntentReceived(createIntent(null, true));
                mChatFragment = null;
                // Unchecks the row only when the position still exists in the list.
                if ((mCurCheckPosition != -1) && (mCurCheckPosition < mContactListView.getCount()))
                {
                    mContactListView.setItemChecked(mCurCheckPosition, false);
                    mCurCheckPosition = -1;
                }
                updateMenu();
            } else {
                ((Activity)mContext).finish();
            }
            handled = true;
        }
        return handled;
    }
	
	/**
	 * Clears the target and adds copy-constructed items, so the shared list holds its own objects
	 * rather than those in the message.
	 */
	private static void fillArray(ArrayList<ContactItem> source, ArrayList<ContactItem> target)
	{
		target.clear();
		for (int i=0;i<source.size();i++)
		{
			target.add(new ContactItem(source.get(i)));
		}
	}

	
	/**
	 * @return the currently displayed {@link ChatSessionFragment}
	 */
	public ChatSessionFragment getChatSessionFragment()
	{
	    return mChatFragment;
	}


    /* (non-Javadoc)
     * @see fi.dormeza.musa.application.ISiltaActivityFragment#handleActivityResult()
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results reach the chat fragment only in dual pane.
        if (mDualPane) {
            if (mChatFragment != null) {
                mChatFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }	
    
    /* (non-Javadoc)
     * @see fi.dormeza.musa.application.ISiltaActivityFragment#newIntentReceived()
     */
    @Override
    public void newIntentReceived(Intent intent) {
    }	
    
    private void setChatButtonVisibility(boolean showChat) {
        // The new-chat button exists only in the dual-pane bottom panel.
        if ( mDualPane && mView != null) {
            ImageButton chatButton = (ImageButton) mView.findViewById(R.id.bottomActionMenuButtonNewChat);            
            if (showChat) {
                chatButton.setVisibility(View.VISIBLE);
            } else {
                chatButton.setVisibility(View.GONE);
            }
        }        
    }
    
    private void closeSearchViewOnChatFragmentChange() {
        if (mSearchView != null) {
            // Resets the search; when text had been entered, positions came from the filtered
            // list, so the check is cleared, the checked contact's id remembered and an unfiltered
            // pass run, after which mListFilterListener checks that contact again. For example,
            // searching "an" may show a contact at row 0 who is at row 4 once cleared.
            int textLenght = mSearchText == null ? 0 : mSearchText.length();
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
            mSearchText = null;
            if (!mSearchView.isIconified()) {
                mSearchView.setIconified(true);
            }
            if (mDualPane) {                            
                mSearchView.setVisibility(View.GONE);
            }
            // flush search
            if (textLenght > 0) {
                mCurCheckPosition = -1;
                int position = mContactListView.getCheckedItemPosition();
                if(position != -1)
                {
                    ContactItem item = (ContactItem) mContactListView.getItemAtPosition(position);
                    mContactListView.setItemChecked(position, false);
                    if ( item != null) {
                        mCurrentItemsContactId = item.getContactId();      
                    }
                }
                mListAdapter.setTextEditCount(0);
                mListAdapter.getFilter().filter("", mListFilterListener);
            }
        }
    }
	private int getChatItemIndexByContactId( String contactId )
	{
		// Scans the list view's rows and compares ids ignoring case; a null or empty id, or no
		// match, returns -1.
		int index = -1;
		if (contactId != null && contactId.length() != 0) {
			for(int i = 0; i < mContactListView.getCount(); i++)
			{
				ContactItem object = (ContactItem) mContactListView.getItemAtPosition(i);
				if(object.getContactId() != null && object.getContactId().length() > 0 )
				{
					if ( contactId.equalsIgnoreCase( object.getContactId() ) ) {
						index = i;
						break;
					}
				}
			}
		}
		return index;
	}
	
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // Key events go to the chat fragment; without one they are not consumed.
        boolean ret = false;
        if ( mChatFragment != null ) {
            ret = mChatFragment.dispatchKeyEvent(event);
        }
        return ret;
    }
   
    /**
     * Only the connect event does anything: it retries a refresh that failed before the service
     * was available.
     */
    protected ClientApiListener mCapabilityApiListener = new ClientApiListener()
    {
        @Override
        public void handleApiDisconnected() {
        }

        @Override
        public void handleApiDisabled() {
        }

        @Override
        public void handleApiConnected() {
            if (mRefreshContactsAfterCapsApiConnected) {
                mRefreshContactsAfterCapsApiConnected = false;
                startContactListRefresh();
            }
        }
    };    
    
    @Override
    public void capabilityPollingStatusChanged(boolean status)
    {
        // Shows or hides the polling indicator; exceptions are printed and ignored.
        Log.d(DTAG, "capabilityPollingStatusChanged: " + status);
        try
        {
            if (status)
            {
                mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
            }
            else
            {
                mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void startContactListRefresh() {
        // One customer variant asks the observer to update custom contacts and shows the indicator
        // when that returns true; otherwise capabilities are refreshed in a background task.
        if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
            if ( mContactListObserver.updateCustomContacts() ) {
                mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
            }
        } else {
            ReguestAllContactsTask task = new ReguestAllContactsTask();
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, the thread pool executor keeps this task from waiting behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    public class ReguestAllContactsTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                mCapabilityApi.refreshAllCapabilities();
            } catch(CoreServiceNotAvailableException e)
            {
                // The flag makes handleApiConnected restart the refresh after the reconnect made
                // here.
                mRefreshContactsAfterCapsApiConnected = true;
                connectCapabilityApi();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    private void connectCapabilityApi()
    {       
        // Each call makes a new CapabilityApi instance, and the listener is attached to that
        // instance. The previous one is detached and disconnected first, so onDestroy has only
        // the latest one left.
        if (mCapabilityApi != null) {
            mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
            mCapabilityApi.disconnectApi();
        }
        // getActivity must be non-null here, so this runs only while attached.
        mCapabilityApi = new CapabilityApi( getActivity() );
        mCapabilityApi.addApiEventListener(mCapabilityApiListener);
        mCapabilityApi.connectApi();
    }

    @Override
    public String getFragmentName()
    {
        // The log tag doubles as the fragment's name.
        return DTAG;
    }    
}
