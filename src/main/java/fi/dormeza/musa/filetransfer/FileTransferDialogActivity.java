/*
 * An activity that exists only to show one dialog, chosen by the intent action. The dialogs cover
 * a contact without capabilities, a service that is unavailable, a contact that cannot take a
 * location push, image-compression progress, and unexpected or out-of-memory errors. When the
 * action is unknown, or a required contact extra is missing, the activity finishes at once. In
 * onCreate it registers a receiver for a cancel broadcast, which ends the activity with RESULT_OK
 * only while no alert dialog is showing. Cancelling the progress dialog gives RESULT_CANCELED.
 * onDestroy dismisses whichever dialogs still exist and unregisters the receiver.
 */
package fi.dormeza.musa.filetransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import fi.dormeza.musa.R;
import fi.dormeza.musa.chat.ChatUtils;
import fi.dormeza.musa.utils.PhoneUtils;
import fi.dormeza.musa.utils.Utils;

public class FileTransferDialogActivity extends Activity {
	
	//***********************************************************************
	// Intent Actions
  //***********************************************************************	
	/**
	 * Intent action: Dialog to display if contact has no capabilities.
	 */
	public static final String FT_ACTION_DIALOG_NO_CAPS = "fi.dormeza.musa.SHOW_DIALOG_NO_CAPS";
	
	/**
	 * Intent action: Dialog to display if contact has no geoloc push capaple.
	 */
	public static final String FT_ACTION_DIALOG_NO_GEOLOC_PUSH = "fi.dormeza.musa.SHOW_DIALOG_NO_GEOLOC_PUSH";
	
	/**
	 * Intent action: Dialog to display progress bar during image compressing.
	 */
	public static final String FT_ACTION_SHOW_COMPRESS_PROGRESS = "fi.dormeza.musa.SHOW_IMAGE_COMPRESS_PROGRESS";
	
	/**
   * Intent action: Dialog to Unexpected exception.
   */
  public static final String FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION = "fi.dormeza.musa.SHOW_DIALOG_UNEXCEPTED_EXCEPTION";
  
  /**
   * Intent action: Dialog to out of memory error.
   */
  public static final String FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR = "fi.dormeza.musa.SHOW_DIALOG_OUT_OF_MEMORY_ERROR";
	
  //***********************************************************************
  // Intent Extras
  //***********************************************************************
  /**
   * Intent extra: Contact
   */
  public static final String FT_DIALOG_CONTACT_EXTRA = "contact";
  
  
  /**
   * Intent extra: Dialog to display if common capabilities are not available.
   */
  public static final String FT_DIALOG_COMMON_NOT_AVAILABLE = "serviceNotAvailable";	
  	
	/**
	 * Broadcast receiver cancel file transfer dialog receiver
	 */
	public static final String FILE_TRANSFER_CANCEL_DIALOG_RECEIVER = "fi.dormeza.musa.filetransfer.FILE_TRANSFER_CANCEL_DIALOG"; 
	
	/**
	 * Cancel file transfer dialog broadcast receiver 
	 */
	private BroadcastReceiver mCancelReceiver = null;

	/**
	 * Compress progress dialog
	 */
	private Dialog mDialog =  null;
	
	/**
   * Alert dialog
   */
  private AlertDialog mAlertDialog = null;
	
  @Override
  public void onDestroy() {
  	Log.d("FileTransferDialogActivity", "onDestroy");
		super.onDestroy();
		
		// Dismisses any dialog still showing so that none outlives the activity's window.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (mAlertDialog != null){
      mAlertDialog.dismiss();
    }
		
		// This is the receiver registered in onCreate before the action dispatch. It is therefore
		// registered even when onCreate finished the activity straight away.
		unregisterReceiver(mCancelReceiver);
		mCancelReceiver = null;
  }

  /**
   * Show the dialog requested by the intent action
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Utils.lockScreenOrientation(this);
    Log.d("FileTransferDialogActivity", "onCreate");
    mDialog =  null;
		// BroadcastReceiver for cancel dialog broadcasts
		mCancelReceiver = new FileTransferDialogReceiver(this);
		// Registration happens before the intent action is checked, so every path, including an
		// immediate finish(), leaves a receiver for onDestroy to unregister.
		registerReceiver(mCancelReceiver, new IntentFilter(FILE_TRANSFER_CANCEL_DIALOG_RECEIVER));
    
    // Check intent action
    if (getIntent().getAction().equals(FT_ACTION_DIALOG_NO_CAPS)) {
    	Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_NO_CAPS");   	
    	String contact = getIntent().getStringExtra(FT_DIALOG_CONTACT_EXTRA);
    	final boolean commonDialog = getIntent().getBooleanExtra(FT_DIALOG_COMMON_NOT_AVAILABLE, false);
    	// The common-unavailable flag takes priority. For example, NO_CAPS with a contact and
    	// serviceNotAvailable=true shows the common dialog, and the contact is ignored.
    	if (commonDialog){
    	  showCommonNotAvailableDialog();
    	}else if (contact != null) {
        showNotAvailableDialog(contact);
      } else {
        // There is nothing to show, so the activity closes without any dialog.
        finish();
      }
    		
    } else if (getIntent().getAction().equals(FT_ACTION_DIALOG_NO_GEOLOC_PUSH)) {
      Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_NO_GEOLOC_PUSH");     
      String contact = getIntent().getStringExtra(FT_DIALOG_CONTACT_EXTRA);
      
      if (contact != null) {
        showNotGeolocPushCapaple(contact);
      } else {
        finish();
      }
      
    } else if (getIntent().getAction().equals(FT_ACTION_SHOW_COMPRESS_PROGRESS)) {
    	Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_SHOW_COMPRESS_PROGRESS");   	
    	
    	startProgressBarDialog();
    } else if (getIntent().getAction().equals(FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION) || getIntent().getAction().equals(FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR) ) {
      Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION");
      // Two actions share one method. The boolean is true only for the out-of-memory action, and
      // it selects that dialog text.
      showUnexpectedExceptionDialog(getIntent().getAction().equals(FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR));
      
    } else {   	
      // If unknown action, close activity
      finish();
    }  
  }

    
  @Override
  protected void onStart() {
  	super.onStart();
		Utils.sendScreenToTracker(this,getLocalClassName());
  }  
  
  @Override  
  public void onStop() {
  	super.onStop();  		
  }
  
  /**
   * Start progressbar dialog
   */
  private void startProgressBarDialog() {
  	
  	// Show progress dialog
  	mDialog = new Dialog(this, android.R.style.Theme_Translucent);
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.setContentView(R.layout.file_transfer_compress_progress);
    // Because the dialog is cancelable, the back key fires onCancel. The activity then finishes
    // with RESULT_CANCELED and an empty intent, which is different from the RESULT_OK sent by the
    // cancel broadcast.
    mDialog.setCancelable(true);
    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	public void onCancel(DialogInterface dialog) {
    		Intent outIntent = new Intent();
    		setResult(RESULT_CANCELED, outIntent);
        finish();  
    	}
    });
    mDialog.show();
  }
    
  /**
   * Show not available dialog
   */
  private void showNotAvailableDialog(String contact) {
  	// The contact URI is reduced to a number, and the number is resolved to a display name. That
  	// name is filled into the message's format string.
  	String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact),getApplicationContext());
  	showOkDialog(getApplicationContext().getResources().getString(R.string.ft_transfer_failed_dlg_title), 
  			getApplicationContext().getResources().getString(R.string.ft_error_contact_not_available, displayname));
  }
  
  /**
   * Show Unexpected exception dialog
   */
  private void showUnexpectedExceptionDialog(boolean isOutOfMemoryDialog) {
    
    // Any progress or earlier alert dialog is dismissed first, so only the error dialog remains.
    // mAlertDialog is set again by showOkDialog.
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
    
    if (mAlertDialog != null) {
      mAlertDialog.dismiss();
      mAlertDialog = null;
    }
    // false shows the general try-again error; true shows the out-of-memory title and text.
    if(!isOutOfMemoryDialog) {
      showOkDialog(getApplicationContext().getResources().getString(R.string.general_error_dialog_title),
          getApplicationContext().getResources().getString(R.string.common_dlg_content_try_again));
    } else {
      showOkDialog(getApplicationContext().getResources().getString(R.string.out_of_memory_dlg_title),
        getApplicationContext().getResources().getString(R.string.out_of_memory_dlg_content));
    }
  }
  
  /**
   * Show common error dialog
   * 
   */
  private void showCommonNotAvailableDialog() {
    showOkDialog(
        getApplicationContext().getResources().getString(R.string.common_dialog_service_unaviable_title),
        getApplicationContext().getResources().getString(R.string.common_dlg_content_feature_unavailable_try_again));
  }
  
  /**
   * Show not geoloc push capaple
   */
  private void showNotGeolocPushCapaple(String contact) {
    String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact),getApplicationContext());
    // The same display name fills both the title and the description strings.
    showOkDialog(getApplicationContext().getResources().getString(R.string.lp_notification_location_share_failed_title, displayname), 
        getApplicationContext().getResources().getString(R.string.lp_notification_location_share_failed_unavailable_descr, displayname));
  }
  
  private void showOkDialog(final String title, final String message) {
    // The alert is kept in mAlertDialog, both so onDestroy can dismiss it and so the cancel
    // receiver leaves it alone. It is not cancelable, so only the OK button closes it.
    mAlertDialog = new AlertDialog.Builder(this)
    .setTitle(title)
    .setMessage(message)
    .setCancelable(false)
    .setPositiveButton(getResources().getString(R.string.ft_general_ok_button), new DialogInterface.OnClickListener() {
      // finish() is called without setResult, so the caller gets Android's default result,
      // RESULT_CANCELED.
      public void onClick(DialogInterface dialog, int which) {
        // Close activity
        finish();
      }
    })
    .show();
  }

  //***********************************************************************
  // Broadcast Receiver
  //***********************************************************************
  /**
   * Class for FileTransferDialog broadcasts
   */
  public class FileTransferDialogReceiver extends BroadcastReceiver {

  	/**
  	 * The hosting activity, used to set the result and finish. Being an inner class, the receiver
  	 * also reads the outer mAlertDialog.
  	 */
  	private Activity mActivity = null;
  	
  	FileTransferDialogReceiver(Activity activity) {
  		mActivity = activity;
  	}
  	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("FileTransferDialogReceiver", "onReceive");
    	
      // Cancel file transfer dialog
      if (intent.getAction().equals(FILE_TRANSFER_CANCEL_DIALOG_RECEIVER)) {
      	// The broadcast closes the activity only when no alert dialog exists, in practice the
      	// compression-progress case. An error or not-available alert stays until OK is pressed.
      	if (mActivity != null && mAlertDialog == null) {
		    	Intent outIntent = new Intent();
		    	// RESULT_OK here tells a broadcast-driven close apart from a user's back-key
		    	// cancel of the progress dialog, which gives RESULT_CANCELED.
		    	mActivity.setResult(RESULT_OK, outIntent);
		    	mActivity.finish();
      	}
      }
    }
  }   
}
