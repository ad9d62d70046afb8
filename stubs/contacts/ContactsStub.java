package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have: phone numbers inserted at Phone.CONTENT_URI with a display name are
 * kept in memory and answered to queries of that URI, ordered by name. Register it with
 * Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsStub extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(Phone.CONTACT_ID, rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> sorted = new ArrayList<ContentValues>(rows);
		sorted.sort((a, b) -> a.getAsString(Phone.DISPLAY_NAME).compareTo(b.getAsString(Phone.DISPLAY_NAME)));
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : sorted) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return Phone.CONTENT_TYPE;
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
