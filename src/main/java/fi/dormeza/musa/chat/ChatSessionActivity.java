/*
 * Hosts one ChatSessionFragment that fills the content area, and forwards menu, back-key and
 * registration callbacks to it. On first creation the fragment is built from the launching intent
 * with index -1 and view 0. After recreation, the fragment manager restores it and it is found
 * again by its container id. Either way, mFragment is set in onCreate before any forwarded
 * callback uses it. Back first closes the fragment's share menu if it is open, and otherwise
 * behaves as usual.
 */
package fi.dormeza.musa.chat;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.musa.R;
import fi.dormeza.musa.application.SiltaFragmentActivity;

/**
 * Single pane chat screen: opened by a NEUSOFT_SINGLE_CHAT intent, hosts a ChatSessionFragment.
 */
public class ChatSessionActivity extends SiltaFragmentActivity {

	private ChatSessionFragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start adds the fragment; after recreation the restored one already sits in
		// the container and is reused.
		if (savedInstanceState == null) {
			mFragment = ChatSessionFragment.newInstance(-1, getIntent(), 0);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
		} else {
			mFragment = (ChatSessionFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mFragment.prepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment's handling comes first; items it does not handle fall through to the base
		// class.
		return mFragment.optionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mFragment.isShareMenuOpen()) {
			mFragment.closeShareMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void updateProfileMenuItemByStatus() {
	}

	@Override
	public void registrationStatusChanged(boolean registered) {
		mFragment.onRegistrationStatusChanged(registered);
	}

	@Override
	public void serviceActivationStatusChanged(boolean activated) {
	}

	@Override
	public void capabilityPollingStatusChanged(boolean enabled) {
	}
}
