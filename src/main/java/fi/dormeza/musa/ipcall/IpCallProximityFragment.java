/*
 * Keeps a process-wide flag that is true while a proximity fragment is between onStart and onStop,
 * so other code can call isActivated without holding the fragment.
 */
package fi.dormeza.musa.ipcall;

import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Fragment shown during an IP call while the phone is near the ear. While it is started, the
 * in-call popup stays hidden.
 */
public class IpCallProximityFragment extends Fragment {

	// Logger
	private static final String DTAG = "IpCallProximityFragment";

	/**
	 * Shared by all instances; written only by onStart and onStop, which run on the main thread.
	 */
	private static boolean mActivated = false;

	/**
	 * Returns true while a proximity fragment is started.
	 * 
	 * @return Boolean
	 */
	public static boolean isActivated() {
		return mActivated;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(DTAG, "onStart");
		mActivated = true;
	}

	@Override
	public void onStop() {
		Log.d(DTAG, "onStop");
		mActivated = false;
		super.onStop();
	}
}
