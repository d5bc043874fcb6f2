package com.miritec.android.ui.addmember;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.AddFamilyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddMemberFromListActivityTest {

    /** The phone's contacts: the columns the screen reads, queried with its own SQL. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, sourceid, title, group_visible, deleted)");
            db.execSQL("CREATE TABLE data (lookup, mimetype, data1, data2, data3, display_name, group_sourceid, in_visible_group DEFAULT 1)");
            db.execSQL("CREATE TABLE contacts (lookup, display_name, has_phone_number, in_visible_group DEFAULT 1, times_contacted DEFAULT 0, starred DEFAULT 0)");
            db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
            db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        void add(String key, String first, String last, String email, String phone) {
            String name = first + " " + last;
            db.execSQL("INSERT INTO contacts (lookup, display_name, has_phone_number) VALUES (?, ?, ?)", new Object[] {key, name, phone == null ? 0 : 1});
            db.execSQL("INSERT INTO data (lookup, mimetype, data1, data2, data3, display_name) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {key, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, first, last, name});
            if (email != null) db.execSQL("INSERT INTO data (lookup, mimetype, data1) VALUES (?, ?, ?)", new Object[] {key, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email});
            if (phone != null) db.execSQL("INSERT INTO data (lookup, mimetype, data1) VALUES (?, ?, ?)", new Object[] {key, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            return db.query(path.size() > 1 ? path.get(1) : path.get(0), projection, selection, args, null, null, sort);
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedContactGoesToTheAddScreen() throws Exception {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("k1", "Alice", "Ray", "alice@example.com", null);
        contacts.add("k2", "Bob", "Lee", null, "5550101");
        contacts.add("k3", "Carl", "Moss", "carl@example.com", "5550102");
        Host host = new Host();
        host.binder.sendCreate("ann.contacts@example.com", "secret", Map.of("name", "Ann Lee"));
        host.binder.syncAndWait();

        Activity screen = host.launch(new Intent(host.app, AddMemberFromListActivity.class));
        ListView list = screen.findViewById(R.id.lsComposer);
        assertEquals(List.of("Recommended", "Bob Lee", "A", "Alice Ray", "B", "Bob Lee", "C", "Carl Moss"), Host.visibleTexts(list));

        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddFamilyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Carl Moss", add.getStringExtra("com.miritec.ui.FULL_NAME"));
        assertEquals("carl@example.com", add.getStringExtra("com.miritec.ui.EMAIL"));
        assertEquals("5550102", add.getStringExtra("com.miritec.ui.PHONE_NUMBER"));
    }
}
