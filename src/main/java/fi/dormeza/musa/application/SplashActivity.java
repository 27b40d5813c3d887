/*
 * Runs the launch splash screen. It writes a fixed set of RCS settings, then either goes straight
 * to the application UI or plays a logo fade-in while listening for service-status broadcasts. The
 * animated path ends in one of three ways: status 1 starts the fade-out, whose end calls
 * proceedToApplicationUi; status 4 opens manual setup; or a 5-second timeout proceeds anyway.
 * mServiceStatus and mContainer are shared by the animation listener, the timeout runnable, the
 * receiver and the saved-state callbacks. Both proceedToApplicationUi and proceedToManualSetup
 * finish the activity.
 */
package fi.dormeza.musa.application;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.provider.settings.RcsSettings;
import fi.dormeza.musa.provider.settings.RcsSettingsData;
import fi.dormeza.musa.service.LauncherUtils;
import fi.dormeza.musa.settings.SettingsActivity;
import fi.dormeza.musa.utils.ContactUtils;
import fi.dormeza.musa.utils.LoggingService;
import fi.dormeza.musa.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash Activity: logo animation and redirection to the application UI
 * 
 * @short Splash Activity
 */
public class SplashActivity extends SiltaFragmentActivity {

	private static final String DTAG = "SplashActivity";
	
	/**
	 * Bundle key for whether the progress spinner was visible. onRestoreInstanceState reads it to
	 * show the spinner again.
	 */
	private static final String KEY_PROGRESS_STATUS = "KEY_PROGRESS_STATUS";

	/**
	 * Bundle key for mServiceStatus, so a recreated splash can go straight to the fade-out once
	 * status 1 was already seen.
	 */
	private static final String KEY_SERVICE_STATUS = "KEY_SERVICE_STATUS";
	
	/**
	 * Lasts 3000 ms once loaded in onCreate. It stays null on the direct path to the UI.
	 */
	private Animation mFadeIn = null;
	
	/**
	 * Lasts 500 ms. Its end is what hands off to the application UI on the animated path.
	 */
	private Animation mFadeOut = null;
	
	/**
	 * Root view that runs both animations and carries the timeout callback. It is null when
	 * onCreate went straight to the UI, and onDestroy sets it back to null.
	 */
	private View mContainer = null;
	
	/**
	 * Last status taken from a service-status broadcast. It is 0 until a broadcast arrives, then 1
	 * or 4, and is saved across recreation.
	 */
	private int mServiceStatus = 0;

	private RegistrationStateReceiver mRegistrationStateReceiver = null;	
	
	/**
	 * Kept in fields so onDestroy can clear their backgrounds again.
	 */
	private ImageView mBackgroundImageJoynLogo = null;

	private ImageView mBackgroundImageSiltaLogo = null;

	/**
	 * Shared by both animations and tells them apart by identity. At fade-in end, a status of 1
	 * that arrived earlier starts the fade-out. Otherwise the flow waits, and the receiver or the
	 * timeout moves on later.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(DTAG, "AnimationListener.onAnimationEnd");
			if (animation == mFadeIn) {
				if (mServiceStatus == 1) {
					mContainer.startAnimation(mFadeOut);
				} else {					
					showProgressBar();
				}
			}
			if (animation == mFadeOut) {
				proceedToApplicationUi();
			}
		}
	};
	
	/**
	 * Handler to call callback if IMS provisioning/splash screen timeout
	 */
	private Runnable mTimeOutHandler = new Runnable() {
		// Runs 5000 ms after onCreate posts it, unless the receiver removes it first. Because the
		// fade-in takes 3000 ms, the service gets about 2 s after the logo is fully shown before
		// the splash moves on without a status.
		public void run() {
			hideProgressBar();
			proceedToApplicationUi();
		}
	};	

	/*
	 * Process method called the first time or recreated after destruction due
	 * to changes during its execution. The previous state is available
	 * allowing recreating its exact status
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(DTAG, "onRestoreInstanceState");
		// Only reached on recreation. There onCreate took the animated branch, so mContainer and
		// mFadeOut exist, but the fade-in was not restarted. A saved status of 1 resumes directly
		// at the fade-out.
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			mServiceStatus = savedInstanceState.getInt(KEY_SERVICE_STATUS);
			if (mServiceStatus == 1) {
				mContainer.startAnimation(mFadeOut);
			} else if (savedInstanceState.getBoolean(KEY_PROGRESS_STATUS)) {
				showProgressBar();
			}
		}
	}
		
	/*
	 * Process method called when the activity is killed by OS to maintain and
	 *  persist UI data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(DTAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Visibility is read from the view itself rather than from a field.
		outState.putBoolean(KEY_PROGRESS_STATUS, isProgressBarVisible());
		outState.putInt(KEY_SERVICE_STATUS, mServiceStatus);
	}
	
	/**
	 * Start activity from intent
	 * 
	 * @param intent
	 *            intent
	 */
	final void startActivityFromIntent(Intent intent) {
		// Any failure to start the target, such as no matching activity, is only printed, so
		// callers still go on to finish the splash.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Process method called on the creation of the activity after the  initial constructions
	 */
	@Override
	public void onCreate(Bundle b) {
		Log.d(DTAG, "onCreate");
		super.onCreate(b);	
		
		// Created on every launch so onDestroy can always call unregister, even though it is
		// registered only on the animated path.
		mRegistrationStateReceiver = new RegistrationStateReceiver();
		
		// On tablets, screen is by default rotated automatically depending on
		// device accelerometer orientation. Only small screen devices are fixed.
		if (!Utils.isDualPaneLayoutSupported(getApplicationContext()))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
			
		IntentFilter filter = new IntentFilter();
		filter.addAction("fi.dormeza.musa.PROVISIONING_STATUS");
		
		// These settings are rewritten on every creation, including recreation from saved state,
		// before the code decides where to go.
		RcsSettings.getInstance().setDataSmsAuthenticationSupported(true);
		RcsSettings.getInstance().setCustomerVariant("airbus");
		RcsSettings.getInstance().setNotAvailableContactsToRcsUserList(false);
		RcsSettings.getInstance().setLocalConfigurationEnabled(false);
		if ("airbus".equals("xikangse") || "airbus".equals("xikangch")) {
			RcsSettings.getInstance().setUseStandaloneMessaging(true);
		}
		
		RcsSettings.getInstance().setDualPaneLayoutEnabled(Utils.isDualPaneLayoutSupported(this));
			
		RcsSettings.getInstance().writeParameter("VoipEnabled", RcsSettingsData.FALSE);		
		
		RcsSettings.getInstance().writeParameter("e3aeparametersenabled", RcsSettingsData.FALSE);
		
		if ("airbus".equals("DTAG")) {
			// Create COUPIES contact if needed 
			createCoupiesContactIfNeeded();
			
			// DTAG variant: disabling incall options polling for capabilities
			RcsSettings.getInstance().setIncallOptionsPolling(false);
		}
		
		if (!"airbus".equals("OPENRCS")) {
			RcsSettings.getInstance().setNeusoftContactSales("");
			RcsSettings.getInstance().setNeusoftContactHelpDesk("");
			RcsSettings.getInstance().setNeusoftContactEchoService("");
		}
		
		setContentView(R.layout.splash_screen);
		
		RcsSettings.getInstance().writeParameter("ManuallyConfigured", Boolean.toString(false));
		
		RcsSettings.getInstance().setHttpsAutoConfinUse(true);

		//Disable IPvideo 	 
		RcsSettings.getInstance().setIpVideoCallEnabled(false);	 
		
		RcsSettings.getInstance().writeParameter("DisableVoipOnNonTelephonyDevices", Boolean.toString(false));
		
		RcsSettings.getInstance().writeParameter("AutoConfUrl", "config.autoconf.example");
		
		Log.d(DTAG, "Disabling Image and Video share, incall UI is disabled from build.");  
		RcsSettings.getInstance().writeParameter("CapabilityVideoShare", Boolean.toString(false));
		RcsSettings.getInstance().writeParameter("CapabilityImageShare", Boolean.toString(false));

		RcsSettings.getInstance().setShowCallUIDuringCalls(false);
		
		// A first start means no user profile is configured and initial provisioning is not done.
		// If either one is set, a fresh launch skips the animation entirely.
		boolean isFirstStart = !RcsSettings.getInstance()
				.isUserProfileConfigured() && !RcsSettings.getInstance().getIsInitialProvisioningDone();

		// If first start and the log folder exists on external storage, enable logging
		try {
			// Logging is switched on only when the folder already exists; nothing is created here.
			// Any exception from storage access is logged so that creation continues.
			if (isFirstStart && (Environment.getExternalStorageState() != null)){
				File root = new File(Environment.getExternalStorageDirectory(), "Neusoft RCSe");
				Intent intent = new Intent(this, LoggingService.class);
				if (root.exists()) {
					Log.d(DTAG,"onCreate - enable logging at first start");
					RcsSettings.getInstance().setRdLogging(true);
					handleEngineTracing(true);
					startService(intent);
				}
			}
		} catch (Exception e) {
			Log.e(DTAG,	"onCreate", e);
		}	
		
		if (Utils.isRcsClientActivated(getApplicationContext())) {
			
		}

		RcsSettings.getInstance().setMultipleJoynClients(true);
 
		// The UI is opened directly only on a fresh launch that is not the first. A recreated
		// activity (b non-null) always takes the animated branch so its saved state can be
		// restored.
		if (!isFirstStart && b == null) {

			proceedToApplicationUi();
		
		} else {

			setBackgroundImages();
			
			// Registered before the animation and timeout start, so a status broadcast that
			// arrives during the fade-in is still seen.
			mRegistrationStateReceiver.register();

			mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),	android.R.anim.fade_in);
			mFadeIn.setDuration(3000);
			mFadeIn.setAnimationListener(mAnimationListener);

			mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			mFadeOut.setDuration(500);
			mFadeOut.setAnimationListener(mAnimationListener);

			mContainer = findViewById(R.id.container);
			
			// The timeout is counted from creation, and it is posted again after a recreation.
			mContainer.postDelayed(mTimeOutHandler, 5000);	
			
			// On recreation the fade-in is skipped. onRestoreInstanceState then starts the
			// fade-out or shows the spinner, or the flow waits for a broadcast or the timeout.
			if (b == null)
				mContainer.startAnimation(mFadeIn);
		}		
	}

	/*
	 * Process method called when the activity becomes visible to the user
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenToTracker(this, getLocalClassName());
	}

	/*
	 * Process method called for persisting data of a stopping activity
	 */
	@Override
	public void onPause() {
		Log.d(DTAG, "onPause");
		super.onPause();
	}

	/*
	 * Process method called if the activity is no longer visible
	 */
	@Override
	public void onStop() {
		Log.d(DTAG, "onStop");
		super.onStop();
	}

	/*
	 * Process method called before the destruction of the activity
	 */
	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		super.onDestroy();

		// Guarded by mIsRegistered, so it does nothing when onCreate went straight to the UI.
		mRegistrationStateReceiver.unregister();

		// Removing the callback keeps the timeout from calling proceedToApplicationUi after the
		// activity is destroyed.
		if (mContainer != null) 
			mContainer.removeCallbacks(mTimeOutHandler);

		// Setting the backgrounds to resource 0 drops the references to the logo drawables.
		resetBackgroundImages();
				
		mContainer = null;
	}

	/**
	 * The next screen is started first, then the container is hidden and the RCS service launched,
	 * then the splash finishes. On the direct path mContainer is null, so the hide step is
	 * skipped.
	 */
	private void proceedToApplicationUi() {		
		Log.d(DTAG, "proceedToApplicationUi");

		launchAuthenticationActivityIfNeeded();

		if (mContainer != null) 
			mContainer.setVisibility(View.INVISIBLE);

		LauncherUtils.launchRcsService(getApplicationContext(), false);

		finish();
	}
	
	private void launchAuthenticationActivityIfNeeded() {
		Log.d(DTAG, "launchAuthenticationActivityIfNeeded");

		// Chooses between authentication and home. The "state" extra is added only when the
		// service is not activated and the provisioning state is 16 to 19. For example, state 18
		// with the service deactivated adds state=18, while the same state with the service
		// activated adds no extra.
		if (!RcsSettings.getInstance().getIsInitialProvisioningDone()){
			Intent intent = new Intent(this, AutoConfigurationAuthenticationActivity.class);
			// NEW_TASK allows the start from this finishing splash. SINGLE_TOP and
			// REORDER_TO_FRONT reuse an existing authentication screen instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			int state = RcsSettings.getInstance().getProvisioningState();
			boolean isServiceActivated = RcsSettings.getInstance().isServiceActivated();

			if (!isServiceActivated && (state == 19
					|| state == 18
					|| state == 16
					|| state == 17))
			{
				Log.d(DTAG, "Provisioning state: " + String.valueOf(state));
				intent.putExtra("state", state);
			}
			startActivity(intent);
		}
		else{
				Intent startIntent = new Intent(getApplicationContext(), SiltaHomeActivity.class);
				startActivity(startIntent);
		}
		
	}

	/**
	 * Reached only from a status 4 broadcast. It opens settings instead of authentication or home,
	 * and unlike proceedToApplicationUi it does not launch the RCS service.
	 */
	private void proceedToManualSetup() {
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		if (mContainer != null) 
			mContainer.setVisibility(View.INVISIBLE);

		finish();
	}	

	/**
	 * Backgrounds are set in code. The null checks tolerate a layout that lacks either logo view.
	 */
	private void setBackgroundImages() {
		mBackgroundImageJoynLogo = (ImageView) findViewById(R.id.joynLogo);
		if (mBackgroundImageJoynLogo != null) {
			mBackgroundImageJoynLogo.setBackgroundResource(R.drawable.ic_splash_joyn_logo);
		}

		mBackgroundImageSiltaLogo = (ImageView) findViewById(R.id.siltaLogo);
		if (mBackgroundImageSiltaLogo != null) {
			mBackgroundImageSiltaLogo.setBackgroundResource(R.drawable.ic_splash_silta_logo);
		}
	}

	private void resetBackgroundImages() {
		if (mBackgroundImageJoynLogo != null) {
			mBackgroundImageJoynLogo.setBackgroundResource(0);
		}

		if (mBackgroundImageSiltaLogo != null) {
			mBackgroundImageSiltaLogo.setBackgroundResource(0);
		}
	}
	
	private void showProgressBar() {
		// The activation progress indicator is disabled, so it stays hidden
		hideProgressBar();
	}
	
	private void hideProgressBar() {
		// The splash layout must contain progressSpinner, or this call throws.
		findViewById(R.id.progressSpinner).setVisibility(View.INVISIBLE);
	}
	
	private boolean isProgressBarVisible() {
		return (findViewById(R.id.progressSpinner).getVisibility() == View.VISIBLE);
	}

	/*
	 * Method to provide UI customization by generic parameter
	 */
	@Override
	public void updateProfileMenuItemByStatus(){
	}

	/**
	 * Registration event has occurred
	 */
	@Override
	public void registrationStatusChanged(boolean registered) {
	}

	/**
	 * Service has been activated
	 */
	@Override
	public void serviceActivationStatusChanged(boolean activated) {
	}
	
	/**
	 * Capability polling state has occurred
	 */
	@Override
	public void capabilityPollingStatusChanged(boolean enabled) {
	}

	/**
	 * Listens for service broadcasts while the splash animates. Only status events change the
	 * flow; registration events are received but ignored.
	 */
	class RegistrationStateReceiver extends BroadcastReceiver {
		
		/**
		 * Tracks registration so that repeated register or unregister calls do nothing.
		 */
		private boolean mIsRegistered = false;
		
		/*
		* Register the receiver with an intent filter 
		* to listen the registration state changes
		*/
		public void register(){
			if (!mIsRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("fi.dormeza.musa.SERVICE_REGISTRATION");
				intentFilter.addAction("fi.dormeza.musa.SERVICE_STATUS");
				registerReceiver(this, intentFilter);
				mIsRegistered = true;
			}
		}
		
		/*
		* Unregister the receiver with an intent filter 
		* to listen the registration state changes
		*/
		public void unregister(){
			if (mIsRegistered) {
				unregisterReceiver(this);
				mIsRegistered = false;
			}
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(DTAG, "RegistrationStateReceiver.onReceive");
	
			/* Only service status events are handled */
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.musa.SERVICE_STATUS")) {
				
				// A missing extra reads as 0, which falls to the default case and is ignored.
				int serviceStatus = intent.getIntExtra("status", 0);
				switch (serviceStatus) {
					
					// Service is up: the timeout is cancelled, and the status is stored for the
					// fade-in listener and for saved state.
					case 1:
						mServiceStatus = serviceStatus;
						hideProgressBar();
						mContainer.removeCallbacks(mTimeOutHandler);						
						// While fade-in is still running, its end callback starts fade-out because
						// mServiceStatus is already 1. A recreated splash never ran fade-in.
						if (mFadeIn.hasEnded() || mContainer.getAnimation() != mFadeIn) {
							mContainer.startAnimation(mFadeOut);
						}
						break;

						
					// Status 4 cancels the timeout and goes to manual setup right away, without
					// waiting for any animation.
					case 4:
						mServiceStatus = serviceStatus;
						hideProgressBar();
						mContainer.removeCallbacks(mTimeOutHandler);
						proceedToManualSetup();
						break;
				
					default:
						break;
				}				
			}
		}
	}
	
	/**
	 * Title and subtitle updates have no effect on this screen.
	 */
	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitleWithIcon(CharSequence title, int resId) {
	}

	@Override
	public void setSubtitle(String subtitle) {
	}
	    
	 /**
     * Create COUPIES contact if needed
     */
    private void createCoupiesContactIfNeeded() {
    	
    	Log.d(DTAG, "createCoupiesContactIfNeeded");
    	
    	// The contact is inserted only when its number is not already in the address book, so
    	// repeated launches do not duplicate it.
    	String number = Utils.getCoupiesNumber();
    	String displayName = Utils.getCoupiesName();
    	
    	
    	if (!ContactUtils.isNumberInAddressBook(number)) {
    		List<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    		
    		// Index 0 in the batch is the raw-contact insert, which uses null account fields. The
    		// back references copy its generated id into RAW_CONTACT_ID of the name, phone and
    		// photo rows.
    		int rawContactIndex = 0;    		
    		
    		// Create contact and name
    		operationList.add(ContentProviderOperation.newInsert(
	    			RawContacts.CONTENT_URI)
	    			.withValue(RawContacts.ACCOUNT_TYPE, null)
	    			.withValue(RawContacts.ACCOUNT_NAME, null)
	    			.build());
        	operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
    	        .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactIndex)
    	        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
    	        .withValue(StructuredName.DISPLAY_NAME, displayName)
    	        .build());
    		
    		// Add number
        	operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
    	        .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactIndex)
    	        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
    	        .withValue(Phone.NUMBER, number)
    	        .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
    	        .build());
        	
        	// Add image
        	try {
        		// The photo is encoded as PNG, which is lossless, so the quality value does not
        		// matter. A failure here, such as a null bitmap, is only logged, and the contact
        		// is still created without a photo.
        		ByteArrayOutputStream stream = new ByteArrayOutputStream();
            	Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_image_coupies);
            	icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            	
        		operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            			.withValueBackReference(Photo.RAW_CONTACT_ID, rawContactIndex)
            			.withValue(Photo.IS_SUPER_PRIMARY, 1)
            			.withValue(Photo.PHOTO, stream.toByteArray())
            			.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            			.build());
        	} catch (Exception e) {
        		Log.e(DTAG, "Insertion of COUPIES contact photo failed", e);
        	}
        	
    		try {
    		    // The cast holds because the list was built as an ArrayList. A failure of the
    		    // batch is logged and not retried.
    		    this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>)operationList);
    		} catch (Exception e) {
    			Log.e(DTAG, "Creation of COUPIES contact failed", e);
    		}
    	}    	
    }

    
	/**
	 * Writes the same true/false string to all three trace parameters. It is called with true only
	 * on a first start when the log folder exists.
	 */
	private void handleEngineTracing(boolean value) {

		RcsSettings.getInstance()
				.writeParameter("TraceActivated", Boolean.toString(value));

		RcsSettings.getInstance().writeParameter("SipTraceActivated",
				Boolean.toString(value));

		RcsSettings.getInstance()
				.writeParameter("MediaTraceActivated", Boolean.toString(value));
	}
    
}
