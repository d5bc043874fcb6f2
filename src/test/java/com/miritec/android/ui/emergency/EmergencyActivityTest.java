/*
 * Checks the emergency screen for each section type. The profile is a FamilyMember built in the
 * test and passed as an intent extra. The contacts section lists the family's phone and email:
 * tapping the phone places a call, and tapping the email starts a mail intent wrapped in another
 * intent. Types 1 to 4 show the member's conditions, medications, allergies and instructions, with
 * an empty-data text for a section that has no entries.
 */
package com.miritec.android.ui.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyActivityTest {

    /**
     * Reads the grid's adapter item by item, so the test sees every entry as its toString, whether
     * or not a row has been laid out.
     */
    private static List<String> items(EmergencyActivity screen) {
        ListAdapter adapter = ((GridView) screen.findViewById(R.id.emergency_menu)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void eachTypeListsTheMembersEntries() throws Exception {
        Host host = new Host();
        String ann = host.signUp("ann.emergency@example.com");
        host.binder.sendAddMember("Bob Lee", "bob.emergency@example.com", "5550100");
        host.binder.syncAndWait();
        // The profile is built here, not loaded from the server, so the sections show exactly the
        // entries added below.
        FamilyMember profile = new FamilyMember("Ann", "Lee", ann, "1234");
        // Entries are stored as "name : detail", and the section is expected to list only the
        // detail, e.g. "Asthma : Uses an inhaler" shows as "Uses an inhaler".
        profile.medicalInformation_medicalConditions.add("Asthma : Uses an inhaler");
        profile.medicalInformation_medications.add("Albuterol : Two puffs");
        profile.emergencyInstructions = "Call Bob first";
        Intent open = new Intent(host.app, EmergencyActivity.class).putExtra("com.miritec.ui.FAMILY_MEMBER", profile)
                .putExtra("type", EmergencySections.EMERGENCY_CONTACTS);

        EmergencyActivity contacts = (EmergencyActivity) host.launch(open);
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.contacts_header).getVisibility());
        // Bob's phone comes before his email in the contacts grid.
        assertEquals(List.of("5550100", "bob.emergency@example.com"), items(contacts));
        GridView grid = contacts.findViewById(R.id.emergency_menu);
        // getView builds a fresh row for position 0, and clicking it runs that row's own click
        // handler.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        grid.getAdapter().getView(1, null, grid).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // subject is read from the inner intent.
        Intent mail = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Emergency message from Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row type - 1 holds the expected title and the single listed detail; allergies are null
        // because the profile has none, which selects the empty-data check.
        String[][] expected = {{"Ann's Conditions and Special Needs", "Uses an inhaler"}, {"Ann's Medications", "Two puffs"},
                {"Ann's Allergies", null}, {"Ann's Emergency Instructions", "Call Bob first"}};
        for (int type = 1; type <= 4; type++) {
            // Copies the opening intent and overrides only its type, keeping the same profile.
            EmergencyActivity section = (EmergencyActivity) host.launch(new Intent(open).putExtra("type", type));
            assertEquals(expected[type - 1][0], ((TextView) section.findViewById(R.id.emergency_title)).getText().toString());
            if (expected[type - 1][1] == null) {
                assertTrue(((TextView) section.findViewById(R.id.empty_data)).getText().toString()
                        .startsWith("It doesn't look like there are any Allergies in Ann's profile"));
            } else {
                assertEquals(List.of(expected[type - 1][1]), items(section));
            }
        }
    }
}
