/*
 * Serves a contacts provider from an in-memory SQLite database created in onCreate: add writes a
 * contact row plus name, email and phone data rows, and query maps each content URI shape onto one
 * of the tables. Tests get the instance from install, which registers it under the contacts
 * authority, and must add people before the app reads them; writes through the resolver throw.
 */
package com.miritec.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, which Robolectric leaves out: contacts, data and groups tables in memory,
 * answering the contact, lookup, photo, data, email, phone and group queries the app makes.
 */
public class HostContacts extends ContentProvider {
    private SQLiteDatabase db;

    public static HostContacts install() {
        return Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with a mobile phone and an email; the name is also the lookup key. */
    public void add(String name, String email, String phone) {
        // Lookup key and display name are both the name; the four numbers fill has_phone_number 1,
        // in_visible_group 1, times_contacted 0 and starred 0.
        db.execSQL("INSERT INTO contacts VALUES (NULL, ?, ?, 1, 1, 0, 0)", new Object[] {name, name});
        long id = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
        // Split at the first space only: "A B C" gives given name "A" and family name "B C", and a
        // one-word name leaves the family name null.
        String[] parts = name.split(" ", 2);
        row(name, id, StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts.length > 1 ? parts[1] : null);
        row(name, id, Email.CONTENT_ITEM_TYPE, email, null, null);
        row(name, id, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE), null);
    }

    private void row(String name, long id, String mimetype, String data1, String data2, String data3) {
        // The trailing values fill is_primary 0, data15 NULL, times_contacted 0 and
        // in_visible_group 1, in the order of the data table's columns.
        db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, ?, ?, ?, 0, NULL, 0, 1)", new Object[] {name, id, name, mimetype, data1, data2, data3});
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup, display_name, has_phone_number, in_visible_group, times_contacted, starred)");
        db.execSQL("CREATE TABLE data (lookup, contact_id INTEGER, display_name, mimetype, data1 TEXT, data2 TEXT, data3 TEXT, is_primary, data15, times_contacted, in_visible_group)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, sourceid, title, group_visible, deleted)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A three-segment URI whose second segment is "lookup" finds the contact by the key in its
        // third.
        if (path.size() == 3 && path.get(1).equals("lookup")) {
            return db.query("contacts", projection, "lookup = ?", new String[] {path.get(2)}, null, null, sortOrder);
        }
        if (path.size() == 3 && path.get(2).equals("photo")) {
            // Only rows of the photo mimetype match, and add writes none, so for contacts made by
            // add this cursor is empty.
            return db.query("data", projection, "contact_id = ? AND mimetype = ?", new String[] {path.get(1), Photo.CONTENT_ITEM_TYPE}, null, null, sortOrder);
        }
        if (path.size() == 4 && path.get(1).equals("emails")) {
            // A four-segment email URI matches its last segment exactly against data1.
            return db.query("data", projection, "mimetype = ? AND data1 = ?", new String[] {Email.CONTENT_ITEM_TYPE, path.get(3)}, null, null, sortOrder);
        }
        if (path.size() == 2 && path.get(0).equals("data")) {
            String mimetype = path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            // The mimetype goes first among the bound arguments because its placeholder comes
            // first: selection "contact_id = ?" with arguments {"3"} becomes "mimetype = ? AND
            // (contact_id = ?)" bound to {the email type, "3"}.
            String[] all = args == null ? new String[] {mimetype} : Stream.concat(Stream.of(mimetype), Stream.of(args)).toArray(String[]::new);
            return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"), all, null, null, sortOrder);
        }
        // Any other URI queries the table named by its first segment, such as groups, with the
        // caller's selection and arguments as given.
        return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
