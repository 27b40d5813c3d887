/*
 * Keeps every RCS parameter as a string in one private SharedPreferences file and offers typed
 * accessors over it. Reads go through readParameter and are converted by readBoolean, readInteger
 * or readString, each with a fallback when the key is absent. Writes go through writeParameter,
 * and booleans are stored as RcsSettingsData.TRUE or FALSE so that readBoolean parses them back.
 * createInstance must run before getInstance returns anything but null.
 */
package fi.dormeza.musa.provider.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * RCS settings: named parameters stored as strings in the shared preferences of the
 * application.
 */
public class RcsSettings {

	// Logger
	private static final String DTAG = "RcsSettings";

	// Name of the shared preferences file
	private static final String PREFS_NAME = "rcs_settings";

	// Current instance
	private static RcsSettings mInstance = null;

	// Stored parameters
	private SharedPreferences mPreferences = null;

	/**
	 * Creates the singleton instance.
	 * 
	 * @param context Application context
	 */
	public static synchronized void createInstance(Context context) {
		// Each call replaces the instance, but every instance reads the same preferences file, so
		// values written earlier stay visible.
		mInstance = new RcsSettings(context);
	}

	/**
	 * Returns the singleton instance created by createInstance.
	 * 
	 * @return Instance
	 */
	public static RcsSettings getInstance() {
		return mInstance;
	}

	private RcsSettings(Context context) {
		// MODE_PRIVATE makes the file readable only by this application.
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads a parameter.
	 * 
	 * @param key Parameter name
	 * @return Value, null when the parameter has not been written
	 */
	public String readParameter(String key) {
		// Only string values are read: getString throws ClassCastException when a key holds
		// another type.
		return mPreferences.getString(key, null);
	}

	/**
	 * Writes a parameter.
	 * 
	 * @param key Parameter name
	 * @param value Value
	 */
	public void writeParameter(String key, String value) {
		Log.d(DTAG, "writeParameter: " + key + "=" + value);
		// commit writes synchronously and blocks until the file is stored.
		mPreferences.edit().putString(key, value).commit();
	}

	private boolean readBoolean(String key, boolean defaultValue) {
		String value = readParameter(key);
		// Boolean.parseBoolean ignores case and treats anything but "true" as false, so a stored
		// "yes" reads false instead of the default.
		return (value == null) ? defaultValue : Boolean.parseBoolean(value);
	}

	private int readInteger(String key) {
		String value = readParameter(key);
		try {
			// Absent and unparsable values both read 0: "abc" or "" give 0, while "5060" gives
			// 5060.
			return (value == null) ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String readString(String key) {
		String value = readParameter(key);
		// An absent key reads as the empty string, never null, so callers can call length or
		// startsWith on the result directly.
		return (value == null) ? "" : value;
	}

	private void writeBoolean(String key, boolean value) {
		writeParameter(key, value ? RcsSettingsData.TRUE : RcsSettingsData.FALSE);
	}

	/**
	 * SettingsActivity stores this value with a tel: prefix, or as the empty string when the field
	 * is cleared, which isUserProfileConfigured treats as not configured.
	 */
	public String getUserProfileImsUserName() { return readString("ImsUserName"); }

	/**
	 * Returns true when the user profile has an IMS user name.
	 * 
	 * @return Boolean
	 */
	public boolean isUserProfileConfigured() { return getUserProfileImsUserName().length() > 0; }

	/**
	 * This defaults to false while the key is unset, and LauncherUtils starts the core service
	 * only when it reads true.
	 */
	public boolean isServiceActivated() { return readBoolean("ServiceActivated", false); }

	public boolean isServiceRegistered() { return readBoolean("ServiceRegistered", false); }

	public boolean getIsInitialProvisioningDone() { return readBoolean("InitialProvisioningDone", false); }

	public int getProvisioningState() { return readInteger("ProvisioningState"); }

	public String getCustomerVariant() { return readString("CustomerVariant"); }

	public void setCustomerVariant(String value) { writeParameter("CustomerVariant", value); }

	/**
	 * Unlike the other flags this one defaults to true, so the SettingsActivity checkbox starts
	 * checked until it is changed.
	 */
	public boolean showSiltaContacts() { return readBoolean("ShowSiltaContacts", true); }

	public void setShowSiltaContacts(boolean value) { writeBoolean("ShowSiltaContacts", value); }

	public boolean isSocialPresenceSupported() { return readBoolean("CapabilitySocialPresence", false); }

	public boolean isGeoLocationPushSupported() { return readBoolean("CapabilityGeoLocationPush", false); }

	public String getMessageStoreUrl() { return readString("MessageStoreUrl"); }

	public String getMessageStoreUserName() { return readString("MessageStoreUser"); }

	public String getMessageStoreUserPwd() { return readString("MessageStorePwd"); }

	/**
	 * Reads 0 when the port is unset or not a number.
	 */
	public int getDefaultMsrpPort() { return readInteger("DefaultMsrpPort"); }

	public void setDataSmsAuthenticationSupported(boolean value) { writeBoolean("DataSmsAuthenticationSupported", value); }

	public void setNotAvailableContactsToRcsUserList(boolean value) { writeBoolean("NotAvailableContactsToRcsUserList", value); }

	public void setLocalConfigurationEnabled(boolean value) { writeBoolean("LocalConfigurationEnabled", value); }

	public void setUseStandaloneMessaging(boolean value) { writeBoolean("UseStandaloneMessaging", value); }

	public void setDualPaneLayoutEnabled(boolean value) { writeBoolean("DualPaneLayoutEnabled", value); }

	public void setIncallOptionsPolling(boolean value) { writeBoolean("IncallOptionsPolling", value); }

	public void setNeusoftContactSales(String value) { writeParameter("NeusoftContactSales", value); }

	public void setNeusoftContactHelpDesk(String value) { writeParameter("NeusoftContactHelpDesk", value); }

	public void setNeusoftContactEchoService(String value) { writeParameter("NeusoftContactEchoService", value); }

	public void setHttpsAutoConfinUse(boolean value) { writeBoolean("HttpsAutoConfInUse", value); }

	public void setIpVideoCallEnabled(boolean value) { writeBoolean("IpVideoCallEnabled", value); }

	public void setShowCallUIDuringCalls(boolean value) { writeBoolean("ShowCallUIDuringCalls", value); }

	public void setRdLogging(boolean value) { writeBoolean("RdLogging", value); }

	public void setMultipleJoynClients(boolean value) { writeBoolean("MultipleJoynClients", value); }
}
