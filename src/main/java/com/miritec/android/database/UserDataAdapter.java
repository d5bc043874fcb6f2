/*
 * Keeps the signed-in user's row in the "core_user" table: its uid and its OAuth token and secret.
 * getActiveUserID treats the first returned row as the active user and returns null when the table
 * is empty or missing. The token pair is read and written per uid. clear drops the whole table
 * rather than deleting rows, and clear and setAccessToken close the database handle after use.
 */
package com.miritec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.communication.http.requests.OAuth;

public class UserDataAdapter {
    private static final String LOG_TAG = "UserDataAdapter";
    private DbHelper dbHelper;

    public UserDataAdapter (DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The query has no ordering, so with more than one row the uid returned is simply the first
     * one the cursor yields.
     */
    public String getActiveUserID() {
        String output = null;
        Cursor c;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = db.query(
                    "core_user",
                    new String[] { "uid" },
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        catch (SQLiteException sqlE) {
            // A missing table, for example after clear has dropped it, raises SQLiteException here
            // and is reported as "no active user".
            Log.e(LOG_TAG, "User table unavailable", sqlE);
            return null;
        }

        c.moveToFirst();

        if (!c.isAfterLast()) {
            output = c.getString(0);
        }

        c.close();

        return output;
    }

    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Dropping the table removes its schema along with the data.
        db.execSQL("DROP TABLE IF EXISTS core_user");
        db.close();
    }

    /**
     * Returns null when no row has this uid or when either the token or the secret is null or
     * empty.
     */
    public OAuth.OAuthToken getAccessToken(String uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query("core_user",
                new String[] { "oauth_token", "oauth_secret" },
                "uid=?",
                new String[]{uid},
                null, null, null);
        c.moveToFirst();

        OAuth.OAuthToken token = null;

        if (!c.isAfterLast()) {
            int i = 0;
            String tokenValue = c.getString(i++);
            String tokenSecret = c.getString(i++);
            if(!TextUtils.isEmpty(tokenValue) && !TextUtils.isEmpty(tokenSecret)) {
                token = new OAuth.OAuthToken(tokenValue, tokenSecret);
            }
        }
        c.close();
        return token;
    }

    /**
     * Only updates an existing row, so for an unknown uid nothing is written; oauthToken must be
     * non-null.
     */
    public void setAccessToken(String uid, OAuth.OAuthToken oauthToken) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues val = new ContentValues();
        val.put("oauth_token", oauthToken.getToken());
        val.put("oauth_secret", oauthToken.getTokenSecret());

        db.update("core_user",
                val, "uid=?",
                new String[]{uid});
        db.close();
    }

    /**
     * True when a "core_user" row has this uid.
     */
    private boolean userExists(String uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean recordExists = DbHelper.recordExists(db,
                "core_user",
                "uid=?",
                new String[] { uid });
        return recordExists;
    }
}
