package fi.dormeza.musa.application;

import android.app.Application;
import android.util.Log;

import fi.dormeza.musa.mns.MnsApi;
import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.ContactUtils;

/**
 * Application: creates the singletons and initializes push notifications.
 */
public class SiltaApplication extends Application {

	// Logger
	private static final String DTAG = "SiltaApplication";

	@Override
	public void onCreate() {
		Log.d(DTAG, "onCreate");
		super.onCreate();
		RcsSettings.createInstance(this);
		ContactUtils.init(this);
		RichMessaging.createInstance(this);
		MnsApi.initializePushNotifications(this);
	}
}
