/*
 * Stand-in for the video share engine. Started with an outgoing video share intent, it shows
 * which contact the share was started with, and stops.
 */
package fi.dormeza.musa.videoshare_new;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

/**
 * Video share service
 */
public class VideoShareService extends Service {

	// Logger
	private static final String DTAG = "VideoShareService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String contact = intent.getStringExtra("contact");
		Log.d(DTAG, "onStartCommand - " + intent.getAction() + ", contact: " + contact);
		Toast.makeText(this, "Video share with " + contact, Toast.LENGTH_LONG).show();
		stopSelf();
		return START_NOT_STICKY;
	}
}
