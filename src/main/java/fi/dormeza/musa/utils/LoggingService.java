/*
 * Copies log lines into a file on external storage while the service is alive. onCreate opens the
 * file for appending into a static writer, log writes to that writer whenever one is set, and
 * onDestroy closes it. Calls to log before the service starts or after it stops write nothing.
 */
package fi.dormeza.musa.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging service: while it runs, log lines are also written to a file in the "Neusoft RCSe"
 * folder on external storage.
 */
public class LoggingService extends Service {

	private static final String DTAG = "LoggingService";

	/**
	 * Name of the log file
	 */
	public static final String LOG_FILE_NAME = "rcs.log";

	// Writer of the log file while the service runs
	private static PrintWriter mWriter = null;

	/**
	 * Returns the log file in the "Neusoft RCSe" folder.
	 * 
	 * @return File
	 */
	public static File getLogFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), "Neusoft RCSe"), LOG_FILE_NAME);
	}

	/**
	 * Appends a line to the log file while the service runs.
	 * 
	 * @param tag Tag
	 * @param msg Message
	 */
	public static synchronized void log(String tag, String msg) {
		if (mWriter != null) {
			// A new format is made on each call and uses the default time zone; flushing after
			// every line keeps the file current.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			mWriter.println(time + " " + tag + ": " + msg);
			mWriter.flush();
		}
	}

	/**
	 * Both this method and log lock the class, so no line is written while the writer is being
	 * swapped. The old writer is closed before the new one takes its place.
	 */
	private static synchronized void setWriter(PrintWriter writer) {
		if (mWriter != null) {
			mWriter.close();
		}
		mWriter = writer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(DTAG, "onCreate");
		try {
			// Append mode keeps lines from earlier runs. If opening fails, setWriter is never
			// reached and the writer stays as it was.
			setWriter(new PrintWriter(new FileWriter(getLogFile(), true)));
		} catch (IOException e) {
			Log.e(DTAG, "Log file cannot be opened", e);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		setWriter(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
}
