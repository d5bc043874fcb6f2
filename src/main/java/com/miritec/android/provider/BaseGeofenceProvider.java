/*
 * Serves two SQLite tables through the ContentProvider interface. onCreate only builds the open
 * helper, so the database file and both tables are created on first access. Each query, insert,
 * update and delete maps the URI to a table through table() and passes the selection and its
 * arguments straight to SQLiteDatabase.
 */
package com.miritec.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the members' geofence places and alerts in the app's SQLite. The first path segment of a
 * content URI names the table: content://&lt;package&gt;.geofence/places or .../alerts. An insert
 * replaces the row with the same place id, or the alert for the same place, owner and member.
 */
public class BaseGeofenceProvider extends ContentProvider {

	public static final String PLACES = "places";
	public static final String ALERTS = "alerts";

	private SQLiteOpenHelper db;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "geofence.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PLACES + " (place_id TEXT PRIMARY KEY, owner_id TEXT, name TEXT,"
					+ " lat REAL, lon REAL, radius REAL, type INTEGER)");
			// The UNIQUE constraint on place_id, owner_id and observed_id lets a CONFLICT_REPLACE
			// insert drop the earlier alert for the same triple, even when the new row has a
			// different alert_id.
			db.execSQL("CREATE TABLE " + ALERTS + " (alert_id TEXT PRIMARY KEY, place_id TEXT, owner_id TEXT,"
					+ " observed_id TEXT, arriving INTEGER, departing INTEGER, UNIQUE (place_id, owner_id, observed_id))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		db = new Helper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		// Only the first segment is checked, so .../places/anything still maps to places. Any
		// other name throws IllegalArgumentException before the database is opened. A URI with no
		// path throws from get(0).
		if (!PLACES.equals(table) && !ALERTS.equals(table)) throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id, or -1 on failure, is dropped. The caller gets back the URI it passed,
		// not a row URI.
		db.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
