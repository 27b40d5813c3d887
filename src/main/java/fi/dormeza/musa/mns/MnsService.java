package fi.dormeza.musa.mns;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;
import com.neusoft.mnslib.c2dm.C2DMManager;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.StringUtils;

/**
 * MNS service handles initialization of MNS library and handling of C2DM registration states.
 */
public class MnsService extends Service {

    // Logger
    private static final String DTAG = "MnsService";

    // Period for re-checking whether receiving can be enabled.
    private static final long ENABLE_RECEIVING_CHECK_PERIOD_MS = 10 * 1000;

    // Stop service after operation time.
    private static final long STOP_SELF_TIMEOUT_MS = 10 * 1000;

    // Handler for delayed tasks.
    private Handler mHandler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart this service with a null
        // intent.
        String action = intent.getAction();
        Log.d(DTAG, "onStartCommand - ACTION: " + action);
        if (MnsApi.ACTION_INITIALIZE_SERVICE.equals(action)) {
            handleActionInitializeService();
        } else if (MnsApi.ACTION_ENABLE_RECEIVING.equals(action)) {
            handleActionEnableReceiving();
        } else if (MnsApi.ACTION_DISABLE_RECEIVING.equals(action)) {
            handleActionDisableReceiving();
        } else {
            Log.d(DTAG, "onStartCommand - UNKNOWN INTENT!");
        }

        // RCS user name is needed to initiate registration.
        if (isRcsUserNameAvailable()) {
            stopSelfAfter(STOP_SELF_TIMEOUT_MS);
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        // This drops a pending stopSelf and any queued polling task so neither runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Initializes MNS library and starts first time registration for push
     * notifications.
     */
    private void handleActionInitializeService() {
        Log.d(DTAG, "handleActionInitializeService");

        // Initialize library
        initializeNotifiationFramework();

        // The receiver sets this flag once a valid registration arrives, so later starts skip the
        // first-time enable.
        if (!MnsUtils.isFirstServiceRegistrationCompleted(this)) {
            // First time registration for push notifications
            Log.d(DTAG, "handleActionInitializeService - FIRST START");
            // This runs at once on the main thread; if the user name is missing, it reposts
            // itself.
            mAutoEnableReceivingTask.run();
        }
    }

    /**
     * Checks if a RCS user name has been set and enables receiving of push notifications.
     * Runnable mAutoEnableReceivingTask uses this method.
     */
    private void handleActionEnableReceiving() {
        Log.d(DTAG, "handleActionEnableReceiving");

        // User name comes from RCS service settings.
        String userName = RcsSettings.getInstance().getUserProfileImsUserName();
        // An empty name leaves both the stored name and the receiving state untouched.
        if (StringUtils.isEmpty(userName)) {
            Log.d(DTAG, "handleActionEnableReceiving - NO USERNAME");
            return;
        }

        // Store the user name for the notification service.
        setNotificationServiceUserName(userName);

        // Enable receiving push intents.
        if (C2DMManager.isEnabled()) {
            Log.d(DTAG, "handleActionEnableReceiving - ALREADY ENABLED");
        } else {
            // The user name has already been written at this point, so it is stored whether or not
            // receiving was enabled before.
            C2DMManager.enableReceiving();
        }
    }

    /**
     * Disables receiving of push notifications.
     */
    private void handleActionDisableReceiving() {
        Log.d(DTAG, "handleActionDisableReceiving");
        // Repeated disable requests are harmless.
        if (C2DMManager.isEnabled()) {
            C2DMManager.disableReceiving();
        } else {
            Log.d(DTAG, "handleActionDisableReceiving - ALREADY DISABLED");
        }
    }

    /**
     * Initializes communication framework.
     */
    private void initializeNotifiationFramework() {
        Log.d(DTAG, "initializeNotifiationFramework");

        // Give receiver class for the callbacks from MNS library.
        C2DMManager.shared().setNotificationReceiver(MnsNotificationReceiver.class);
    }

    /**
     * Stops this service after certain time.
     *
     * @param milliSeconds
     */
    private void stopSelfAfter(long milliSeconds) {
        Log.d(DTAG, "stopSelfAfter: " + milliSeconds);
        // This clears every pending callback, including a queued mAutoEnableReceivingTask. Each
        // call restarts the countdown, so at most one stop is pending.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                stopSelf();
            }
        }, milliSeconds);
    }

    /**
     * Returns true if the RCS user name has been set, otherwise returns false
     *
     * @return Boolean
     */
    private boolean isRcsUserNameAvailable() {
        String userName = RcsSettings.getInstance().getUserProfileImsUserName();
        boolean isSet = !StringUtils.isEmpty(userName);
        Log.d(DTAG, "isRcsUserNameAvailable: " + isSet);
        return isSet;
    }

    /**
     * Saves the RCS user name to the MNS shared preferences.
     *
     * @param userName
     */
    private void setNotificationServiceUserName(String userName) {
        Log.d(DTAG, "setNotificationServiceUserName: " + userName);

        // Write user name to shared prefs
        final String MNS_USERNAME = "mns.username";
        SharedPreferences prefs = MNSNotifier.getMNSSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MNS_USERNAME, userName);
        // commit writes synchronously, so the name is stored before receiving is enabled.
        editor.commit();
    }

    /**
     * Enables receiving of push notifications once the RCS user name is available,
     * checking again periodically until then.
     */
    private Runnable mAutoEnableReceivingTask = new Runnable() {

        @Override
        public void run() {
            if (isRcsUserNameAvailable()) {
                Log.d(DTAG, "mAutoEnableReceivingTask - DO ENABLE");
                handleActionEnableReceiving();
                // Stop the service later.
                stopSelfAfter(STOP_SELF_TIMEOUT_MS);
            } else {
                Log.d(DTAG, "mAutoEnableReceivingTask - NO USER NAME");
                // Try again in a short while.
                mHandler.postDelayed(this, ENABLE_RECEIVING_CHECK_PERIOD_MS);
            }
        }

    };

}
