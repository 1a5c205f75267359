/*
 * Serves a fixed in-memory address book as a content provider. add appends rows with ids counted
 * from 1, and query ignores its URI, projection, selection and sort arguments and returns all rows
 * as id, display name and number, sorted by name. The write methods change nothing.
 */
package com.zalbetia.session;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The phone's address book in a test: its phone rows (id, name, number), sorted by name. */
public class DeviceContacts extends ContentProvider {

	private final List<Object[]> rows = new ArrayList<Object[]>();

	public void add(String name, String number) {
		// The id is the row count before adding, plus one, so ids follow the order of adding, not
		// the name order.
		rows.add(new Object[] { rows.size() + 1, name, number });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER });
		// Sorting a copy leaves the order of adding in rows untouched.
		List<Object[]> sorted = new ArrayList<Object[]>(rows);
		java.util.Collections.sort(sorted, new java.util.Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return ((String) a[1]).compareTo((String) b[1]);
			}
		});
		for (Object[] row : sorted) {
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
