package fi.dormeza.musa.application;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import fi.dormeza.musa.R;

/**
 * Contact card: the name and phone numbers of a contact.
 */
public class ContactsCardActivity extends SherlockActivity {

	private static final String DTAG = "ContactsCardActivity";

	/**
	 * Creates the intent that opens the card of a contact.
	 * 
	 * @param contact Contact
	 * @return Intent
	 */
	public static Intent createIntent(ContactItem contact) {
		Intent intent = new Intent();
		intent.setClassName("fi.dormeza.musa", ContactsCardActivity.class.getName());
		intent.putExtra("contactItem", contact);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_card);
		ContactItem contact = getIntent().getParcelableExtra("contactItem");
		Log.d(DTAG, "onCreate: " + contact.getPhoneNumber());
		((TextView) findViewById(R.id.contactCardName)).setText(contact.getPbName());
		ViewGroup numbers = (ViewGroup) findViewById(R.id.contactCardNumbers);
		for (ContactPhoneNumbers number : contact.getPhoneNumList()) {
			TextView text = new TextView(this);
			String type = number.getPhoneNumberType();
			text.setText(((type != null) && (type.length() > 0)) ? type + ": " + number.getPhoneNumber() : number.getPhoneNumber());
			numbers.addView(text);
		}
	}
}
