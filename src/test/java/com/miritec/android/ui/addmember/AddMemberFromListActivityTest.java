/*
 * Covers choosing a new family member from the phone's contacts. HostContacts installs fake
 * contacts before the Host is created. After an account is made, AddMemberFromListActivity lists a
 * "Recommended" section and then letter sections. Picking a row starts AddFamilyActivity with the
 * contact's name, email and phone, and that screen then opens on the name. A last test writes a
 * Contact to a Parcel and reads it back, comparing toString forms.
 */
package com.miritec.android.ui.addmember;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.HostContacts;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.AddFamilyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddMemberFromListActivityTest {

    @Test
    public void aPickedContactGoesToTheAddScreen() throws Exception {
        // Contacts must be installed before the Host and the list screen exist, so the screen's
        // query sees them.
        HostContacts contacts = HostContacts.install();
        contacts.add("Alice Ray", "alice@example.com", "5550100");
        contacts.add("Bob Lee", "bob@example.com", "5550101");
        contacts.add("Carl Moss", "carl@example.com", "5550102");
        Host host = new Host();
        host.binder.sendCreate("ann.contacts@example.com", "secret", Map.of("name", "Ann Lee"));
        host.binder.syncAndWait();

        Activity screen = host.launch(new Intent(host.app, AddMemberFromListActivity.class));
        ListView list = screen.findViewById(R.id.lsComposer);
        // Bob Lee is listed twice, once under Recommended and once under his initial; every other
        // contact appears only under its letter.
        assertEquals(List.of("Recommended", "Bob Lee", "A", "Alice Ray", "B", "Bob Lee", "C", "Carl Moss"), Host.visibleTexts(list));

        // List position 3 is asserted to be Carl Moss, so item positions count the adapter's rows,
        // not the eight visible texts above.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddFamilyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Carl Moss", add.getStringExtra("com.miritec.ui.FULL_NAME"));
        assertEquals("carl@example.com", add.getStringExtra("com.miritec.ui.EMAIL"));
        assertEquals("5550102", add.getStringExtra("com.miritec.ui.PHONE_NUMBER"));
        // The add screen opens on the picked name, its name field completing from the same contacts.
        assertEquals("Carl Moss", ((TextView) host.launch(add).findViewById(R.id.edit_fullname)).getText().toString());
    }

    @Test
    public void aContactWithTheMembersOwnEmailIsNotRecommended() throws Exception {
        HostContacts contacts = HostContacts.install();
        contacts.add("Bob Lee", "bob@example.com", "5550101");
        contacts.add("Dee Lee", "ann.own@example.com", "5550103");
        Host host = new Host();
        host.binder.sendCreate("ann.own@example.com", "secret", Map.of("name", "Ann Lee"));
        host.binder.syncAndWait();

        ListView list = host.launch(new Intent(host.app, AddMemberFromListActivity.class)).findViewById(R.id.lsComposer);
        // Dee Lee carries the signed-up member's own email, so she is left out of Recommended
        // while still listed under D.
        assertEquals(List.of("Recommended", "Bob Lee", "B", "Bob Lee", "D", "Dee Lee"), Host.visibleTexts(list));
    }

    @Test
    public void aContactReadBackFromAParcelKeepsItsKeyNamesEmailsAndPhones() {
        Contact contact = new Contact();
        contact.setLookupKey("carl-key");
        contact.setFirstName("Carl");
        contact.setLastName("Moss");
        contact.getEmails().add("carl@example.com");
        contact.getPhones().add("5550102");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(contact, 0);
        // Rewinds the parcel to its start; without this the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        // Comparing toString output checks the key, both names, emails and phones together after
        // the round trip.
        assertEquals(contact.toString(), parcel.readParcelable(Contact.class.getClassLoader()).toString());
    }
}
