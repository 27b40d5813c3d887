package fi.dormeza.musa.mns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.neusoft.mnslib.MNSNotificationIntent;
import com.neusoft.mnslib.MNSNotifier;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.service.api.client.ClientApiUtils;
import fi.dormeza.musa.utils.Utils;

/**
 * MNS notification receiver to handle MNS intents.
 */
public class MnsNotificationReceiver extends BroadcastReceiver {

    // Logger
    private static final String DTAG = "MnsNotificationReceiver";

    // MNS message to indicate messages waiting at server.
    private static final String MSG_PENDING_MESSAGES = "{\"t\":\"w\"}"; // w=WAITING

    // Wake lock length for service initialization
    private static final int REGISTRATION_INIT_TIMEOUT_MS = 30 * 1000;

    /**
     * Handles MNS intents received from MNS library.
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These action names are the ones delivered by the MNS library to this receiver.
        if ("com.neusoft.mns.REGISTRATION_COMPLETE".equals(action)) {
            handleActionRegistrationCompleted(context, intent);
        } else if ("com.neusoft.mns.MESSAGE_RECEIVED".equals(action)) {
            handleActionMessageReceived(context, intent);
        } else {
            Log.d(DTAG, "onReceive - UNKNOWN ACTION: " + action);
        }
    }

    /**
     * Handles registration complete message from MNS.
     *
     * @param context
     * @param intent
     */
    private void handleActionRegistrationCompleted(Context context, Intent intent) {
        Log.d(DTAG, "handleActionRegistrationCompleted");

        // Check whether the registration is valid
        boolean isRegistered = intent.getBooleanExtra("com.neusoft.mns.REGISTRATION_VALID", false);
        // The flag is only ever set to true here; an invalid registration leaves it unchanged.
        if (isRegistered) {
            // Save registration flag to separate "first start" and "restart" situations.
            MnsUtils.setIsFirstServiceRegistrationCompleted(context, true);
        }

        // Send registration complete intent for other components
        Intent forwardIntent = MnsUtils.convertRegistrationIntent(intent);
        // The result is forwarded whether or not the registration was valid, so other components
        // also learn about failures.
        context.sendBroadcast(forwardIntent);
    }

    /**
     * Handles push notification messages received from MNS.
     *
     * @param context
     * @param intent
     */
    private void handleActionMessageReceived(Context context, Intent intent) {
        Log.d(DTAG, "handleActionMessageReceived");

        String messagePayload = intent.getStringExtra("com.neusoft.mns.MESSAGE_PAYLOAD");

        // A null return means the payload is not a library built-in notification and is handled as
        // custom.
        MNSNotificationIntent notificationIntent = MNSNotifier.getBuiltinNotificationIntent(messagePayload, context);
        if (notificationIntent != null) {
            // Built-in notification: illuminate the display and apply sound and vibrate
            // settings before launching it.
            Log.d(DTAG, "handleActionMessageReceived - BUILT-IN NOTIFICATION");
            Utils.illuminateDisplay(context);
            MnsUtils.configureSoundAndVibrateSettings(context);
            MNSNotifier.launchNotification(notificationIntent, context, false);
        } else {
            // Only a payload exactly equal to MSG_PENDING_MESSAGES triggers an action; other
            // custom payloads are dropped.
            Log.d(DTAG, "handleActionMessageReceived - CUSTOM NOTIFICATION");
            // Check if the push notification is about waiting messages
            if (MSG_PENDING_MESSAGES.equals(messagePayload)) {
                handleActionMessagesWaitingAtServer(context);
            }
        }
    }

    /**
     * Handles push notifications about messages waiting at server. Starts the RCS service
     * if it is activated but not started.
     *
     * @param context
     */
    private void handleActionMessagesWaitingAtServer(Context context) {
        boolean isServiceStarted = ClientApiUtils.isServiceStarted(context);
        boolean isServiceActivated = RcsSettings.getInstance().isServiceActivated();
        Log.d(DTAG, "handleActionMessagesWaitingAtServer"
                + " - SERVICE STARTED: " + isServiceStarted
                + " ACTIVATED: " + isServiceActivated);
        // The service is started only when the user has activated it and it is not already
        // running.
        if (!isServiceStarted && isServiceActivated) {
            initializeRegistration(context);
        }
    }

    /**
     * Starts RCS service with a wake lock.
     *
     * @param context
     */
    private void initializeRegistration(Context context) {
        Log.d(DTAG, "initializeRegistration");
        // Keep the device awake while the service starts.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may stay off.
        PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                DTAG);
        // With a timeout the lock is released automatically after 30000 ms (30 s), so no explicit
        // release is needed.
        wakelock.acquire(REGISTRATION_INIT_TIMEOUT_MS);
        // Load RcsService
        ClientApiUtils.startRcsService(context);
    }

}
