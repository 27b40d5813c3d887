package fi.dormeza.musa.application;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment of the application
 */
public class SiltaFragment extends SherlockFragment {

	/**
	 * Returns the activity of this fragment
	 * 
	 * @return Activity
	 */
	public SiltaFragmentActivity getSiltaActivity() {
		return (SiltaFragmentActivity) getActivity();
	}
}
