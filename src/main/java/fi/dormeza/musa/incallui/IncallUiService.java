/*
 * Shows a floating overlay of in-call sharing buttons (video share, image share, chat, location
 * share) for the contact of the active call, and hides it whenever the call screen does not seem
 * to be in front. onCreate inflates the overlay and adds it to the window manager, then registers
 * a call-state listener and a capability broadcast receiver; a posted task restores the saved
 * position and layout variant. onStartCommand takes the contact, capabilities and call state once;
 * after that ShareUiVisibilityController polls every 500 ms during a call, works out whether the
 * call screen is showing and sets the overlay's visibility. Static fields hold the active contact
 * and the multicall flag, read and written through static methods. MoveHandler lets the user drag
 * the overlay by its toggle button, and a tap on that button cycles the layout variants; onDestroy
 * saves the position and the variant if the overlay was ever shown.
 */
package fi.dormeza.musa.incallui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.ContactItem;
import fi.dormeza.musa.application.ContactPhoneNumbers;
import fi.dormeza.musa.application.SiltaHomeActivity;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.musa.imageshare.ImageShareInitiateActivity;
import fi.dormeza.musa.ipcall.IpCallIntentApi;
import fi.dormeza.musa.ipcall.IpCallProximityFragment;
import fi.dormeza.musa.location.IncallLocationActivity;
import fi.dormeza.musa.location.LocationPushActivity;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.capability.Capabilities;
import fi.dormeza.musa.utils.GestureHelper;
import fi.dormeza.musa.utils.Utils;
import fi.dormeza.musa.videoshare_new.VideoShareService;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows in-call buttons (e.g. video share) when call is active and incall ui activity is opened.
 */
public class IncallUiService extends Service {

    /**
     * Index into mLayouts of the one visible layout variant; saved under KEY_INCALL_UI_LAYOUT in
     * onDestroy and restored, or reset to 0 if out of range, in onCreate.
     */
    private int mCurrentLayoutIndex = 0;

    // Logger
    private static final String DTAG = "IncallUiService";

    private WindowManager mWindowManager = null;

    /**
     * Window parameters of the overlay; MoveHandler moves its x and y, and every updateViewLayout
     * call passes this same object.
     */
    private WindowManager.LayoutParams mLayoutParams = null;

    /**
     * Root of the inflated overlay; its direct ViewGroup children are the alternative layouts, and
     * its post queue runs the polling and restore tasks.
     */
    private ViewGroup mShareUi = null;

    /**
     * Direct ViewGroup children of mShareUi in layout order; the toggle shows exactly one of them
     * and hides the one shown before.
     */
    private List<ViewGroup> mLayouts = null;

    private TelephonyManager mTelephonyManager = null;

    /**
     * Static so setRemoteNumber and getRemoteNumber work without an instance; the button handlers
     * send to it and the capability receiver ignores broadcasts while it is null.
     */
    private static String mActiveContact = null;

    /**
     * Set only when onStartCommand accepts a contact and cleared in stopCallUiService; while true,
     * later start commands are ignored, and while false, call-state callbacks are ignored.
     */
    private static boolean mIsServiceRunning = false;

    /**
     * When true, toggleVisibility keeps the overlay hidden; only read on the next toggleVisibility
     * run, so setting it does not hide the overlay at once.
     */
    private static boolean mMulticallActive = false;

    /**
     * During an IP call the overlay may show without an OFFHOOK state, polling continues while the
     * call state is idle, and an idle state does not stop the service.
     */
    private static boolean mIpCallActive = false;

    private MoveHandler mMoveHandler = null;

    private ShareUiVisibilityController mVisibilityController = null;

    private CapabilityIntentReceiver mCapabilityReceiver = null;

    /**
     * Set the first time the overlay is made visible; only then does onDestroy save the position
     * and layout.
     */
    private boolean mIsPopupShown = false;

    private static final String KEY_INCALL_UI_LOCATION_X = "KEY_INCALL_UI_LOCATION_X";

    private static final String KEY_INCALL_UI_LOCATION_Y = "KEY_INCALL_UI_LOCATION_Y";

    private static final String KEY_INCALL_UI_LAYOUT = "KEY_INCALL_UI_LAYOUT";

    /**
     * Enables or disables every leaf view whose runtime class name equals buttonName, across all
     * layout variants including hidden ones, so each variant keeps the same button states.
     */
    private void updateButtonState(String buttonName, boolean enabled) {
        final List<View> items = new ArrayList<>();
        findItemsFromLayout(mShareUi, buttonName, items);
        for (final View b : items) {
            b.setEnabled(enabled);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes no space and the WRAP_CONTENT
     * window shrinks.
     */
    private void updateButtonVisibility(String buttonName, boolean visible) {
        final List<View> items = new ArrayList<>();
        findItemsFromLayout(mShareUi, buttonName, items);
        for (final View b : items) {
            b.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Depth-first search that descends into every ViewGroup without matching the group itself, so
     * only leaf views are found; the match is on the exact runtime class name, so a subclass of
     * the named class does not match.
     */
    private void findItemsFromLayout(ViewGroup itemLayout, String className, List<View> items) {
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            final View child = itemLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                findItemsFromLayout((ViewGroup) child, className, items);
            } else if (child.getClass().getName().compareTo(className) == 0) {
                items.add(child);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        super.onCreate();
        // The window manager is needed by createShareUiView below, so this must be set first.
        mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        mTelephonyManager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Must run before the listener and receiver are registered, because both callbacks use
        // mShareUi.
        createShareUiView();

        mVisibilityController = new ShareUiVisibilityController();
        // The listener may fire right away, but onCallStateChanged ignores it until onStartCommand
        // sets mIsServiceRunning.
        mTelephonyManager.listen(mVisibilityController, PhoneStateListener.LISTEN_CALL_STATE);

        mCapabilityReceiver = new CapabilityIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fi.dormeza.musa.capability.CONTACT_CAPABILITIES");
        registerReceiver(mCapabilityReceiver, filter);

        // These are static and keep their values from an earlier instance, so each new service
        // starts with them cleared.
        mMulticallActive = false;
        mIpCallActive = false;

        // Posted so the restore runs on the UI thread once the overlay is attached; if addView
        // failed the view never attaches and this task does not run.
        mShareUi.post(new Runnable() {

            @Override
            public void run() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(IncallUiService.this);
                mLayoutParams.x = settings.getInt(KEY_INCALL_UI_LOCATION_X, 0);
                mLayoutParams.y = settings.getInt(KEY_INCALL_UI_LOCATION_Y, 0);
                // Show the last used layout
                mCurrentLayoutIndex = settings.getInt(KEY_INCALL_UI_LAYOUT, 0);
                // A saved index can exceed the current variant count, for example 3 saved when
                // only 2 variants remain, so it falls back to the first variant.
                if (mCurrentLayoutIndex >= mLayouts.size()) {
                    mCurrentLayoutIndex = 0;
                }
                mLayouts.get(mCurrentLayoutIndex).setVisibility(View.VISIBLE);
                mWindowManager.updateViewLayout(mShareUi, mLayoutParams);
                // Binds MoveHandler to the toggle button of the variant just made visible.
                handlePopupLayoutChanged();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        try {
            // A second start while a session runs returns at once, so a new contact in that intent
            // is not read.
            if (true == mIsServiceRunning) {
                Log.d(DTAG, "onStartCommand, already started");
                return START_STICKY;
            }
            // Only an intent with a non-null "contact" extra starts a session; any other intent
            // falls through to stopCallUiService below, which resets the state and hides the
            // overlay.
            if (null != intent) {

                if (true == intent.hasExtra("contact")) {
                    final String contact = intent.getExtras().getString("contact");

                    if (null != contact) {
                        mActiveContact = contact;

                        Log.d(DTAG, "onStartCommand - mActiveContact:" + mActiveContact);

                        Capabilities capabilities = intent.getParcelableExtra("capabilities");

                        // A missing "rcscapable" extra counts as RCS-capable.
                        boolean rcsCapable = intent.getBooleanExtra("rcscapable", true);

                        mIpCallActive = intent.getBooleanExtra("ipcall", false);
                        // The call state is set before updateCapabilities because its
                        // toggleVisibility call reads it: with OFFHOOK the first visibility check
                        // is posted 500 ms later, while with the IDLE default and no IP call no
                        // polling starts.
                        mVisibilityController.mCallState = intent.getIntExtra("callstate", TelephonyManager.CALL_STATE_IDLE);

                        mVisibilityController.updateCapabilities(capabilities, rcsCapable);

                        // Set after updateCapabilities, so call-state callbacks during that setup
                        // are still ignored.
                        mIsServiceRunning = true;

                        return START_STICKY;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(DTAG, Log.getStackTraceString(e));
            stopSelf();
            return START_STICKY;
        }
        // The controller is created in onCreate, so this branch resets the session state; stopSelf
        // is only used if it is missing.
        if (null != mVisibilityController) {
            mVisibilityController.stopCallUiService();
        } else {
            stopSelf();
        }
        // Every path returns START_STICKY; a restart with a null intent takes the reset path
        // above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        if (null != mCapabilityReceiver) {
            unregisterReceiver(mCapabilityReceiver);
        }
        mCapabilityReceiver = null;
        // The screen y of the window is converted back to a window y below the status bar, for
        // example screen y 300 with a 75 px status bar saves 225, clamped at 0 so a window under
        // the status bar is not saved with a negative y.
        if (mIsPopupShown) {
            int[] location = new int[]{0, 0};
            mShareUi.getLocationOnScreen(location);
            int yLocation = location[1] - getStatusBarHeight();
            if (yLocation < 0) {
                yLocation = 0;
            }
            // Save the location of the window to preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_INCALL_UI_LOCATION_X, location[0]);
            editor.putInt(KEY_INCALL_UI_LOCATION_Y, yLocation);
            editor.putInt(KEY_INCALL_UI_LAYOUT, mCurrentLayoutIndex);
            // commit writes synchronously, so the values are stored before the view is removed
            // below.
            editor.commit();
        }

        // Cancels the pending visibility check and clears the static session state, so a later
        // start command can begin a new session.
        mVisibilityController.stopCallUiService();
        // Without a parent the popup was never added, e.g. when overlay permission is missing.
        if (mShareUi.getParent() != null) {
            mWindowManager.removeView(mShareUi);
        }
        // Stops the call-state callbacks, which would otherwise keep touching the removed overlay.
        mTelephonyManager.listen(mVisibilityController, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Cycles to the next variant with wrap-around: with 3 variants, index 2 becomes (2 + 1) % 3 =
     * 0.
     */
    private void onLayoutToggleButtonClick() {
        Log.d(DTAG, "onLayoutToggleButtonClick");
        // Hide the current layout
        mLayouts.get(mCurrentLayoutIndex).setVisibility(View.GONE);
        // Next layout
        mCurrentLayoutIndex = (mCurrentLayoutIndex + 1) % mLayouts.size();
        // Show the next layout
        mLayouts.get(mCurrentLayoutIndex).setVisibility(View.VISIBLE);
        // Reset the x pos, otherwise windowmanager updates the position before
        // evaluating new size and the view might go off screen
        mLayoutParams.x = 0;
        // Update the view
        mWindowManager.updateViewLayout(mShareUi, mLayoutParams);
        // Each variant has its own toggle button, so the drag and tap handler must be moved to the
        // new one.
        handlePopupLayoutChanged();
    }

    // Handle the layout specific membervariables. Currently only the
    // MoveHandler needs to be updated.
    private void handlePopupLayoutChanged() {
        // Scans only the direct children, from the last one back, so the last toggle button in the
        // variant wins and nested ones are not found; with none, mMoveHandler stays bound to the
        // previous variant's button.
        final ViewGroup layout = mLayouts.get(mCurrentLayoutIndex);
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i) instanceof IncallPopupLayoutToggleButton) {
                mMoveHandler = new MoveHandler((IncallPopupLayoutToggleButton) layout.getChildAt(i));
                return;
            }
        }
    }

    public void onVideoShareButtonClick(View v) {
        Log.d(DTAG, "onVideoShareButtonClick");
        Utils.sendEventToTracker(getApplication(),
                Utils.EVENT_GATEGORY_VIDEO_SHARE,
                DTAG);
        // Builds the outgoing video-share intent for the active contact and directs it to
        // VideoShareService.
        Intent intent = IpCallIntentApi.createOutgoingVideoShareIntent(mActiveContact, "");
        intent.setClass(getApplicationContext(), VideoShareService.class);
        startService(intent);
    }

    public void onImageShareButtonClick(View v) {
        Log.d(DTAG, "onImageShareButtonClick");

        Utils.sendEventToTracker(getApplication(),
                Utils.EVENT_GATEGORY_IMAGE_SHARE,
                DTAG);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, not an activity.
        Intent intent = new Intent(this, ImageShareInitiateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contact", mActiveContact);
        startActivity(intent);
    }

    public void onIncallChatButtonClick(View v) {
        Log.d(DTAG, "onIncallChatButtonClick");

        Utils.sendEventToTracker(getApplication(),
                Utils.EVENT_GATEGORY_OPEN_CHAT,
                DTAG);
        Intent intent = new Intent();
        // With a dual-pane layout the chat opens inside the home activity's recent view; otherwise
        // it is started by the single-chat action.
        if (Utils.isDualPaneLayoutSupported(this)) {
            intent.setClass(getApplicationContext(), SiltaHomeActivity.class);
            intent.putExtra("openRecentView", true);
        } else {
            intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
        }
        // If no cached contact item exists, one is built with the active number as its primary
        // mobile number; it is stored back in the cache only if it has a name or an alias.
        ContactItem item = ChatUtils.getContactItem(mActiveContact);
        if (item == null) {
            item = new ContactItem();
            ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
            ContactPhoneNumbers phoneNumber = new ContactPhoneNumbers();
            phoneNumber.setPhoneNumber(mActiveContact);
            phoneNumber.setPrimaryStatus(true);
            phoneNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
            numbers.add(phoneNumber);
            item.setPhoneNumList(numbers);
            if (item.isPbNameSet() || item.getAlias() != null) {
                ChatUtils.setContactItem(item);
            }
        }
        intent.putExtra("contactItem", item);
        intent.putExtra("isOriginator", true);
        intent.putExtra("chatOpenVkb", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the file transfer activity for sharing the location with the active contact.
     */
    @SuppressLint("NewApi")
    public void onIncallLocationShareButtonClick(View v) {
        Log.d(DTAG, "onIncallLocationShareButtonClick");
        Utils.sendEventToTracker(getApplication(),
                Utils.EVENT_GATEGORY_START_LOCATION_SHARE,
                DTAG);
        // The file transfer activity receives a participant list holding only the active contact.
        final ArrayList<String> selectedContacts = new ArrayList<String>();
        selectedContacts.add(mActiveContact);
        final Intent ftActivity = new Intent(getApplication()
                .getApplicationContext(),
                FileTransferInitiateActivity.class);
        ftActivity.setAction("fi.dormeza.musa.FILE_TRANSFER_FROM_APP");
        ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ftActivity.putStringArrayListExtra("participants", selectedContacts);
        // Whether geolocation push is offered comes from the global RCS settings, not from the
        // contact's capabilities.
        final boolean geolocPushCapable = RcsSettings.getInstance().isGeoLocationPushSupported();
        ftActivity.putExtra("geolocPushCapable", geolocPushCapable);
        ftActivity.putExtra("groupChat", false);
        ftActivity.putExtra("mimetype", 4);
        // The overlay is hidden before the activity starts so it does not cover it; the next
        // toggleVisibility run decides whether it shows again.
        mShareUi.setVisibility(View.GONE);
        startActivity(ftActivity);
    }

    private void createShareUiView() {
        Log.d(DTAG, "createShareUiView");

        try {
            // A system alert overlay that takes no focus and is not touch modal, so touches
            // outside it reach the call screen beneath. Adding it needs overlay permission. Any
            // failure here is only logged; a popup that was not added never attaches, so its
            // posted tasks never run, and onDestroy does not remove it.
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Top-left gravity makes x and y plain offsets from the top-left corner, the same
            // frame that onDestroy saves.
            mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // cloneInContext(this) makes the inflated views use the service as their context.
            LayoutInflater li = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(this);
            // Inflated without a parent; the layout's root must be a LinearLayout, and a failed
            // cast is caught below like any other failure.
            mShareUi = (LinearLayout) li.inflate(R.layout.in_call_popup_buttons_all, null);
            mLayouts = new ArrayList<ViewGroup>();
            // Only ViewGroup children become layout variants; plain child views are skipped.
            for (int i = 0; i < mShareUi.getChildCount(); i++) {
                if (mShareUi.getChildAt(i) instanceof ViewGroup) {
                    mLayouts.add((ViewGroup) mShareUi.getChildAt(i));
                }
            }
            // If this throws, mShareUi is built but not attached, which is why onDestroy checks
            // its parent before removing it.
            mWindowManager.addView(mShareUi, mLayoutParams);
        } catch (Exception e) {
            Log.e(DTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Calculate the height of status bar, better way. in some devices this not work good enough
     */
    private int getStatusBarHeight() {
        Log.d(DTAG, "getStatusBarHeight");
        int result = 0;
        // Reads the platform's status_bar_height dimension; an identifier of 0 means it was not
        // found.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            /*
             * Notice: Fall back method This works only when drawing has
			 * happened, excluding oncreate();
			 */
            Log.d(DTAG, "getStatusBarHeight - FALLBACK");
            // The visible display frame's top is the status bar height only once the overlay has
            // been laid out.
            Rect rectangle = new Rect();
            mShareUi.getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }
        return result;
    }

    public static boolean isServiceRunning() {
        return mIsServiceRunning;
    }

    public static void setMulticallFlag(boolean flag) {
        mMulticallActive = flag;
    }

    /**
     * Changes the number that the buttons use and that the capability receiver matches; the button
     * states are not refreshed here.
     */
    public static void setRemoteNumber(String remoteNumber) {
        mActiveContact = remoteNumber;
    }

    public static String getRemoteNumber() {
        return mActiveContact;
    }


    /**
     * Controls IncallUiService UI element (e.g. video share button) visibility
     */
    private class ShareUiVisibilityController extends PhoneStateListener {

        /**
         * These names are compared with the foreground process or task name; any match counts as
         * the call screen being in front.
         */
        private static final String ANDROID_PHONE_PACKAGE_NAME = "com.android.phone";

        private static final String ANDROID_PHONE_PACKAGE_NAME_INCALLUI = "com.android.incallui";

        private static final String ANDROID_PHONE_PACKAGE_NAME_NEXUS4 = "com.google.android.dialer";

        private static final String ANDROID_PHONE_PACKAGE_NAME_DIALER = "com.android.dialer";

        /**
         * Delay between visibility checks during a call.
         */
        private static final int DELAY_IN_MS = 500;

        // Services
        private ActivityManager mActivityManager = null;

        // Call states
        private int mCallState = TelephonyManager.CALL_STATE_IDLE;

        /**
         * Result of the last visibility check; only mCallUiVisibilityChecker sets it, and
         * toggleVisibility requires it to show the overlay.
         */
        private boolean mCallUiVisible = false;

        // Is the contact RCS-capable
        private boolean mIsRcsContact = false;

        /**
         * True while a visibility check is posted and not yet run, so toggleVisibility never
         * queues a second copy.
         */
        private boolean mHandlerActivated = false;

        private static final String MODEL_S5 = "SM-G900F";

        private static final String MANUFACTURER_SAMSUNG = "samsung";

        private static final String MODEL_NEXUS_5 = "Nexus 5";

        private static final String MANUFACTURER_LGE = "LGE";

        public ShareUiVisibilityController() {
            mActivityManager = (ActivityManager) IncallUiService.this.getSystemService(Context.ACTIVITY_SERVICE);
        }

        /**
         * The UI is shown without checking the foreground app when an IP call is active, the
         * device is one of the two listed models, or from API 22 on, where the process list holds
         * only this app's own processes and the in-call screen cannot be seen.
         */
        private boolean showIncallUi() {
            boolean showUi = false;
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            if (mIpCallActive) {
                showUi = true;
            } else if (MODEL_S5.equalsIgnoreCase(model) && MANUFACTURER_SAMSUNG.equalsIgnoreCase(manufacturer)) {
                showUi = true;
            } else if (MODEL_NEXUS_5.equalsIgnoreCase(model) && MANUFACTURER_LGE.equalsIgnoreCase(manufacturer)) {
                showUi = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                showUi = true;
            }
            return showUi;
        }

        /**
         * Works out mCallUiVisible, then calls toggleVisibility, which posts this same runnable
         * again, forming a 500 ms polling loop that lasts while the call is not idle or an IP call
         * is active.
         */
        private Runnable mCallUiVisibilityChecker = new Runnable() {

            @Override
            public void run() {
                try {

                    // From API 21, getRunningTasks no longer reports other apps' tasks. Here the
                    // in-call screen is assumed shown for IP calls, the listed models and API 22
                    // on, and otherwise (API 21) is judged by the first running process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final String manufacturer = Build.MANUFACTURER;
                        final String model = Build.MODEL;
                        Log.d(DTAG, "manufacturer: " + manufacturer);
                        Log.d(DTAG, "model: " + model);
                        if (showIncallUi()) {
                            // Even when the call screen is assumed shown, the overlay stays hidden
                            // while the proximity fragment is active, the contact is not RCS, or
                            // either location activity exists.
                            mCallUiVisible = !(IpCallProximityFragment.isActivated() || mIsRcsContact == false
                                    || IncallLocationActivity.isActivityCreated() || LocationPushActivity.isActivityCreated());
                        } else {
                            String topActivity = null;
                            final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            // Only the process name is compared, against the fixed names above.
                            final List<ActivityManager.RunningAppProcessInfo> pis = manager.getRunningAppProcesses();
                            // Only the first listed process is checked
                            for (final ActivityManager.RunningAppProcessInfo processInfo : pis) {
                                topActivity = processInfo.processName;
                                break;
                            }
                            Log.d(DTAG, "topActivity name: " + topActivity);

                            mCallUiVisible = topActivity.equals(ANDROID_PHONE_PACKAGE_NAME);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_NEXUS4);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_DIALER);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_INCALLUI);


                            Log.d(DTAG, "incallui visible: " + mCallUiVisible);
                        }
                    } else if (mIpCallActive) {
                        mCallUiVisible = !(IpCallProximityFragment.isActivated() || mIsRcsContact == false
                                || IncallLocationActivity.isActivityCreated() || LocationPushActivity.isActivityCreated());
                    } else {

                        // Before API 21, the package of the top running task names the foreground
                        // app.
                        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);

                        if (!rti.isEmpty()) {

                            String topActivity = rti.get(0).topActivity.getPackageName();
                            Log.d(DTAG, "topActivity name: " + topActivity);

                            mCallUiVisible = topActivity.equals(ANDROID_PHONE_PACKAGE_NAME);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_NEXUS4);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_DIALER);
                            mCallUiVisible = mCallUiVisible || topActivity.equals(ANDROID_PHONE_PACKAGE_NAME_INCALLUI);

                            Log.d(DTAG, "incallui visible: " + mCallUiVisible);
                        }
                    }
                    // Cleared before toggleVisibility so that call can post the next check.
                    mHandlerActivated = false;
                    toggleVisibility();
                } catch (Exception e) {
                    Log.e(DTAG, Log.getStackTraceString(e));
                }
            }
        };

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(DTAG, "ShareUiVisibilityController.onCallStateChanged, STATE: " + state);

            // Call-state changes before a session begins, or after it is stopped, are ignored.
            if (false == mIsServiceRunning) {
                Log.d(DTAG, "ShareUiVisibilityController.onCallStateChanged, service not running");
                return;
            }

            // Reads the current state from TelephonyManager instead of using the callback
            // argument.
            mCallState = mTelephonyManager.getCallState();

            // Toggle Visibility
            try {
                toggleVisibility();
            } catch (Exception e) {
                Log.e(DTAG, Log.getStackTraceString(e));
            }

            // Stop service when call has ended
            if (mIpCallActive) {
                Log.d(DTAG, "ShareUiVisibilityController, mIpCallActive = true");
            } else if (TelephonyManager.CALL_STATE_IDLE == mCallState) {
                stopSelf();
            }
        }

        /**
         * Update capabilities
         */
        public void updateCapabilities(Capabilities capabilities, boolean rcsCapable) {
            Log.d(DTAG, "updateCapabilities - REMOTE PARTY: " + mActiveContact);
            Log.d(DTAG, "updateCapabilities - is RCS contact: " + rcsCapable);
            Log.d(DTAG, "updateCapabilities - VIDEO CAPABILITY: " + capabilities.isVideoSharingSupported());
            Log.d(DTAG, "updateCapabilities - IMAGE CAPABILITY: " + capabilities.isImageSharingSupported());
            Log.d(DTAG, "updateCapabilities - LOCATION SHARE CAPABILITY: " + capabilities.isGeolocationPushSupported());
            mIsRcsContact = rcsCapable;
            if (mIsRcsContact) {
                updateButtonState(IncallVideoShareButton.getClassName(), capabilities.isVideoSharingSupported());
                updateButtonVisibility(IncallVideoShareButton.getClassName(), true); // Video share button is always visible
                updateButtonState(IncallPictureShareButton.getClassName(), capabilities.isImageSharingSupported());
                updateButtonState(IncallChatButton.getClassName(), capabilities.isImSessionSupported());
                updateButtonState(IncallLocationShareButton.getClassName(), capabilities.isGeolocationPushSupported());
            }

            // Toggle Visibility
            try {
                toggleVisibility();
            } catch (Exception e) {
                Log.e(DTAG, Log.getStackTraceString(e));
            }
        }

        /**
         * Toggle visibility
         */
        private void toggleVisibility() {
            Log.d(DTAG, "toggleVisibility");

            // Show buttons only when service is connected and in a call, if contact is RCS contact and no multicall

            if ((TelephonyManager.CALL_STATE_OFFHOOK == mCallState || mIpCallActive) && mCallUiVisible
                    && mIsRcsContact && !mMulticallActive && RcsSettings.getInstance().isServiceRegistered()) {
                Log.d(DTAG, "incall ui visible");
                mIsPopupShown = true;
                mShareUi.setVisibility(View.VISIBLE);
            } else {
                Log.d(DTAG, "incall ui invisible");
                mShareUi.setVisibility(View.GONE);
            }

            if (TelephonyManager.CALL_STATE_IDLE == mCallState && !mIpCallActive) {
                mHandlerActivated = false;
                mShareUi.removeCallbacks(mCallUiVisibilityChecker);
            } else if (false == mHandlerActivated) {
                mHandlerActivated = true;
                mShareUi.postDelayed(mCallUiVisibilityChecker, DELAY_IN_MS);
            }
        }

        /**
         * Called from onStartCommand for an unusable intent and from onDestroy; it cancels
         * polling, hides the overlay and rebuilds the button states from a fresh Capabilities
         * object before clearing the session fields.
         */
        private void stopCallUiService() {
            Log.d(DTAG, "stopService");

            mShareUi.removeCallbacks(mCallUiVisibilityChecker);

            mShareUi.setVisibility(View.GONE);

            // Clear capabilities
            Capabilities capabilities = new Capabilities();
            updateCapabilities(capabilities, mIsRcsContact);

            // Reset state variables
            mCallState = TelephonyManager.CALL_STATE_IDLE;
            mCallUiVisible = false;
            mActiveContact = null;
            // Clearing this lets the next onStartCommand accept a contact again.
            mIsServiceRunning = false;
            mIpCallActive = false;
        }
    }

    /**
     * Moves the overlay in grid steps while the toggle button is dragged and treats a touch
     * without any drag as a tap that cycles the layout variant.
     */
    private class MoveHandler implements View.OnTouchListener {

        /**
         * Becomes true once GestureHelper sees a drag and stays true until the next ACTION_DOWN,
         * so lifting the finger after a drag does not toggle the layout.
         */
        private boolean mDragMode = false;

        private GestureHelper mGestureHelper = null;

        private View mView = null;

        private int mPrevX = 0;

        private int mPrevY = 0;

        private int mPrevRawX = 0;

        private int mPrevRawY = 0;

        public MoveHandler(View view) {
            mView = view;
            mView.setOnTouchListener(this);
            mGestureHelper = new GestureHelper(mView.getContext());
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view != mView) {
                return false;
            }
            boolean consumed = false;
            final int action = event.getAction();
            // Records the raw touch point and the overlay's on-screen position as the start of a
            // possible drag.
            if (MotionEvent.ACTION_DOWN == action) {
                final int[] location = new int[]{0, 0};
                mView.getRootView().getLocationOnScreen(location);
                mPrevRawX = (int) event.getRawX();
                mPrevRawY = (int) event.getRawY();
                mPrevX = location[0];
                mPrevY = location[1];
                mDragMode = false;
                mGestureHelper.setIsDragGestureStartPoint(mPrevRawX, mPrevRawY);
            } else if (MotionEvent.ACTION_MOVE == action) {
                final int rawX = (int) event.getRawX();
                final int rawY = (int) event.getRawY();
                int tmpX;
                int tmpY;
                final int[] location = new int[]{0, 0};
                // The real window position is read again on each move, since the window may not
                // yet be where the last update asked for.
                mView.getRootView().getLocationOnScreen(location);
                mPrevX = location[0];
                mPrevY = location[1];
                if (mDragMode || mGestureHelper.isDragGesture(rawX, rawY)) {
                    int deltaX = rawX - mPrevRawX;
                    int deltaY = rawY - mPrevRawY;
                    // Each new position is snapped by GestureHelper, and the raw reference moves
                    // only by the snapped step, so the rest of the finger's travel carries over:
                    // from x 100 with a raw delta of 37, a snapped 132 adds 32 to x and to
                    // mPrevRawX, leaving 5 for the next move.
                    tmpX = mGestureHelper.getPositionInGrid(mPrevX, deltaX);
                    tmpY = mGestureHelper.getPositionInGrid(mPrevY, deltaY);
                    mLayoutParams.x += tmpX - mPrevX;
                    mLayoutParams.y += tmpY - mPrevY;
                    mPrevRawX += tmpX - mPrevX;
                    mPrevRawY += tmpY - mPrevY;
                    mPrevX = tmpX;
                    mPrevY = tmpY;
                    mDragMode = true;
                    mWindowManager.updateViewLayout(mShareUi, mLayoutParams);
                }
            } else if (MotionEvent.ACTION_UP == action) {
                // Only ACTION_UP reports the event as consumed; down and move return false.
                consumed = true;
                if (!mDragMode) {
                    mView.playSoundEffect(SoundEffectConstants.CLICK);
                    onLayoutToggleButtonClick();
                }
            }

            return consumed;
        }
    }

    private class CapabilityIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Capability broadcasts are ignored while no session has an active contact.
            if (null == mActiveContact) {
                return;
            }

            if (intent.getAction().equals("fi.dormeza.musa.capability.CONTACT_CAPABILITIES")) {
                String contact = intent.getStringExtra("contact");

                Log.d(DTAG, "CapabilityIntentReceiver.onCapabilityChanged, contact: " + contact);

                // Only capabilities for the exact active contact string are applied.
                if (null != contact && null != mVisibilityController && contact.equals(mActiveContact)) {
                    final Capabilities caps = intent.getParcelableExtra("capabilities");
                    // Applied on the UI thread through the overlay's queue; a capability broadcast
                    // always marks the contact as RCS-capable.
                    mShareUi.post(new Runnable() {
                        @Override
                        public void run() {
                            mVisibilityController.updateCapabilities(caps, true);
                        }
                    });
                }
            }
        }
    }
}
