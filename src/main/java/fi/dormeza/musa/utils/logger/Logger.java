/*
 * Tags log lines with a name and sends each line both to the Android log and to
 * LoggingService.log. LoggingService.log writes to its file only while that service holds an open
 * writer.
 */
package fi.dormeza.musa.utils.logger;

import android.util.Log;

import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.utils.LoggingService;

/**
 * Logger of a class: writes to the Android log while tracing is activated in the settings
 * ("TraceActivated"), and to the log file while LoggingService runs.
 */
public class Logger {

	// Log tag
	private String mName;

	/**
	 * Instances come only from getLogger, which makes a new one on every call.
	 */
	private Logger(String name) {
		mName = name;
	}

	/**
	 * Returns a logger.
	 * 
	 * @param name Name shown as the log tag
	 * @return Logger
	 */
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/**
	 * Returns true when tracing is activated.
	 * 
	 * @return Boolean
	 */
	public boolean isActivated() {
		RcsSettings settings = RcsSettings.getInstance();
		// False when RcsSettings has no instance yet. parseBoolean also gives false for a missing
		// parameter and for any text other than "true", in any case.
		return (settings != null) && Boolean.parseBoolean(settings.readParameter("TraceActivated"));
	}

	/**
	 * Logs a debug line.
	 * 
	 * @param trace Text
	 */
	public void debug(String trace) {
		Log.d(mName, trace);
		LoggingService.log(mName, trace);
	}

	/**
	 * Logs an error line.
	 * 
	 * @param trace Text
	 * @param e Exception
	 */
	public void error(String trace, Throwable e) {
		Log.e(mName, trace, e);
		// The file line gets only the exception's toString; the stack trace goes to the Android
		// log alone.
		LoggingService.log(mName, trace + ": " + e);
	}
}
