package fi.dormeza.musa.application;

import android.app.Application;
import android.util.Log;

import fi.dormeza.musa.mns.MnsApi;
import fi.dormeza.musa.provider.messaging.RichMessaging;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.ContactUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application: creates the singletons and initializes push notifications.
 */
public class SiltaApplication extends Application {

	// Logger
	private static final String DTAG = "SiltaApplication";

	// RCS status by number, from the capability answers, kept for the life of the process
	private final Map<String, Boolean> mRcsStatusByNumber = new ConcurrentHashMap<String, Boolean>();

	@Override
	public void onCreate() {
		Log.d(DTAG, "onCreate");
		super.onCreate();
		RcsSettings.createInstance(this);
		ContactUtils.init(this);
		RichMessaging.createInstance(this);
		MnsApi.initializePushNotifications(this);
	}

	/**
	 * Returns the RCS status learned for each number while the process lives.
	 * 
	 * @return RCS status by number
	 */
	public Map<String, Boolean> getRcsStatusByNumber() {
		return mRcsStatusByNumber;
	}
}
