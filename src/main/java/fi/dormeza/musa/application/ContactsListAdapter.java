package fi.dormeza.musa.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.musa.R;
import fi.dormeza.musa.utils.RoundedRectBitmapDrawable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contact list rows. The filter keeps the contacts whose name or number holds the query and whose
 * RCS status the flags let through: 2 = RCS contacts, 4 = others, 6 = all.
 */
public class ContactsListAdapter extends ArrayAdapter<ContactItem> {

	/**
	 * Filter flag of RCS contacts
	 */
	public static final int FILTER_RCS_CONTACTS = 2;

	/**
	 * Filter flag of the other contacts
	 */
	public static final int FILTER_OTHER_CONTACTS = 4;

	private final int mResource;

	// All contacts; the adapter shows those the filter keeps
	private ArrayList<ContactItem> mAllItems;

	private volatile int mFilterFlags = FILTER_RCS_CONTACTS | FILTER_OTHER_CONTACTS;

	private volatile String mQuery = "";

	private int mTextEditCount = 0;

	private boolean mShowAvatars = false;

	// The empty contact image, decoded once
	private Bitmap mEmptyContactBitmap = null;

	private final Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String query = (constraint == null) ? "" : constraint.toString().toLowerCase(Locale.getDefault());
			ArrayList<ContactItem> items = new ArrayList<ContactItem>();
			for (ContactItem item : getAllItems()) {
				int flag = item.getRcsContactStatus() ? FILTER_RCS_CONTACTS : FILTER_OTHER_CONTACTS;
				if ((mFilterFlags & flag) != 0 && matches(item, query)) {
					items.add(item);
				}
			}
			mQuery = query;
			FilterResults results = new FilterResults();
			results.values = items;
			results.count = items.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			setNotifyOnChange(false);
			clear();
			addAll((ArrayList<ContactItem>) results.values);
			notifyDataSetChanged();
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param resource Row layout
	 * @param items Contacts
	 * @param dualPane True in the dual pane layout; the rows are the same in both layouts
	 */
	public ContactsListAdapter(Context context, int resource, ArrayList<ContactItem> items, boolean dualPane) {
		super(context, resource, new ArrayList<ContactItem>());
		mResource = resource;
		mAllItems = new ArrayList<ContactItem>(items);
	}

	private synchronized ArrayList<ContactItem> getAllItems() {
		return mAllItems;
	}

	/**
	 * Replaces the contacts; the next filter shows them.
	 * 
	 * @param items Contacts
	 */
	public synchronized void updateItemArray(ArrayList<ContactItem> items) {
		mAllItems = new ArrayList<ContactItem>(items);
	}

	private static boolean matches(ContactItem item, String query) {
		if (item.getPbName() != null && item.getPbName().toLowerCase(Locale.getDefault()).contains(query)) {
			return true;
		}
		for (ContactPhoneNumbers number : item.getPhoneNumList()) {
			if (number.getPhoneNumber() != null && number.getPhoneNumber().contains(query)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets which contacts the filter keeps: 2 = RCS contacts, 4 = others.
	 * 
	 * @param flags Flags
	 */
	public void setContactListFilterFlags(int flags) {
		mFilterFlags = flags;
	}

	/**
	 * Sets the length of the query, which the rows mark in the names.
	 * 
	 * @param count Length
	 */
	public void setTextEditCount(int count) {
		mTextEditCount = count;
	}

	public void setShowAvatars(boolean show) {
		mShowAvatars = show;
	}

	public boolean getShowAvatars() {
		return mShowAvatars;
	}

	/**
	 * Forgets the avatars decoded so far
	 */
	public void releaseBitmapCache() {
		mEmptyContactBitmap = null;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		ContactItem item = getItem(position);
		String name = item.getPbName();
		SpannableString text = new SpannableString(name);
		int start = name.toLowerCase(Locale.getDefault()).indexOf(mQuery);
		if (mTextEditCount > 0 && start >= 0 && start + mTextEditCount <= name.length()) {
			text.setSpan(new StyleSpan(Typeface.BOLD), start, start + mTextEditCount, 0);
		}
		((TextView) row.findViewById(R.id.contactItemName)).setText(text);
		((TextView) row.findViewById(R.id.contactItemNumber)).setText(item.getPhoneNumber());
		ImageView avatar = (ImageView) row.findViewById(R.id.contactItemAvatar);
		avatar.setVisibility(mShowAvatars ? View.VISIBLE : View.GONE);
		if (mShowAvatars) {
			avatar.setImageDrawable(new RoundedRectBitmapDrawable(getAvatar(), getContext().getResources()
					.getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius), 0));
		}
		return row;
	}

	private Bitmap getAvatar() {
		if (mEmptyContactBitmap == null) {
			mEmptyContactBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.bg_contact_list_empty_contact_image);
		}
		return mEmptyContactBitmap;
	}
}
