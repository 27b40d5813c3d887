/*
 * Stand-in for the platform's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It takes contacts the way ContactsContract inserts them: a raw contact (starred
 * on it), then Data rows for the name and the phone numbers. It answers Phone rows
 * (Phone.CONTENT_URI) and PhoneLookup. Each raw contact is a contact of its own. Tests and runs
 * register it with Robolectric under ContactsContract.AUTHORITY.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

/**
 * Contacts provider
 */
public class ContactsProvider extends ContentProvider {

	// Logger
	private static final String DTAG = "ContactsProvider";

	private static final int RAW_CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHONES = 3;
	private static final int PHONE_LOOKUP = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	// Phone rows: each number with its contact's name (the number when it has none) and star
	private static final String PHONES_VIEW = "CREATE VIEW phones AS SELECT d._id AS _id,"
			+ " d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id, d.data1 AS data1,"
			+ " d.data2 AS data2, d.data3 AS data3, r.starred AS starred,"
			+ " COALESCE((SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
			+ " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'), d.data1) AS display_name"
			+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
			+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";

	private SQLiteOpenHelper mDb;

	@Override
	public boolean onCreate() {
		// In memory: the address book lives as long as the provider
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " account_type TEXT, account_name TEXT, starred INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0,"
						+ " is_super_primary INTEGER DEFAULT 0, data15 BLOB)");
				db.execSQL(PHONES_VIEW);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if ((match != RAW_CONTACTS) && (match != DATA)) {
			// Inserts into any URI other than raw_contacts and data are refused here, while the
			// platform provider also accepts other URIs such as groups.
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		// "_id" lets a row without values be inserted, as a raw contact often is
		long id = mDb.getWritableDatabase().insertOrThrow((match == RAW_CONTACTS) ? "raw_contacts" : "data",
				"_id", values);
		Log.d(DTAG, "insert " + uri + " -> " + id);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case PHONES:
				return mDb.getReadableDatabase().query("phones", projection, selection, selectionArgs, null, null,
						sortOrder);
			case PHONE_LOOKUP:
				return lookup(uri.getLastPathSegment(), projection);
			default:
				// raw_contacts and data URIs cannot be queried in this stub, although inserts go
				// to them, while the platform provider answers queries on both.
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}
	}

	/**
	 * PhoneLookup rows: the phone rows whose number matches, compared as the phone compares
	 * numbers.
	 */
	private Cursor lookup(String number, String[] projection) {
		Cursor rows = mDb.getReadableDatabase().rawQuery("SELECT contact_id AS _id, display_name,"
				+ " data1 AS number, data2 AS type, data3 AS label, starred FROM phones", null);
		String[] columns = (projection != null) ? projection : rows.getColumnNames();
		MatrixCursor result = new MatrixCursor(columns);
		while (rows.moveToNext()) {
			if (PhoneNumberUtils.compare(number, rows.getString(2))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = rows.getString(rows.getColumnIndexOrThrow(columns[i]));
				}
				result.addRow(row);
			}
		}
		rows.close();
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the platform provider, which returns MIME
		// types such as Phone.CONTENT_TYPE for its URIs.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update is refused here, while the platform provider updates raw contact and data
		// rows.
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes are refused as well, while the platform provider deletes raw contacts and data
		// rows.
		throw new UnsupportedOperationException("delete " + uri);
	}
}
