/*
 * Checks that family members parsed from a getFamilyInfo-style JSON array survive three trips:
 * saving to and reading from DBCache, writing to and reading from a Parcel, and an upgrade from a
 * version-24 database that holds only a core_user table. The shared FAMILY text feeds parse(),
 * which both the cache test and the parcel test start from. The email test edits one member's JSON
 * before parsing it. The upgrade test builds the old database by hand before DBCache first opens
 * it.
 */
package com.miritec.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.InfoUpdateParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyCacheTest {

    // getFamilyInfo's FamilyMemberInfo; the cache keeps no sex, birthday, instructions or addresses, so these are left unset
    private static final String FAMILY = """
        [{"id":"u1","firstName":"Ann","lastName":"Lee","personalPin":"1234","status":"H","st":1700000000,
          "email":"ann@example.com","picFileName":"/photos/u1.png","sex":"","birthday":"null",
          "Devices":[{"type":"android","odl":"A"}],"PersonalMessage":"null","AddressInfo":"null","PhysicianInfo":"null",
          "MedicalInfo":[{"label":"Peanuts","description":"severe","category":"Allergies"},
                         {"label":"Asthma","description":"mild","category":"MedicalConditions"}],
          "LocationInfo":[{"lat":37.5,"lon":-122.25,"accuracy":20,"lt":1700000100,"address1":"1 Main St","address2":"Springfield"}],
          "CommunicationInfo":[{"channel":"voice","value":"555-0100","type":"mobile"}]},
         {"id":"u2","firstName":"Bob","lastName":"Lee","personalPin":"5678","isAdmin":false,"sex":"","birthday":"null",
          "PersonalMessage":"null","MedicalInfo":"null","LocationInfo":"null","AddressInfo":"null",
          "CommunicationInfo":"null","PhysicianInfo":"null"}]""";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the whole FAMILY array again on each call, so the returned members are new objects
     * that a test can change freely.
     */
    private List<FamilyMember> parse() throws Exception {
        return InfoUpdateParser.processFamiliesJSON(new JSONArray(FAMILY), context);
    }

    @Test
    public void aSyncedFamilyComesBackFromTheCache() throws Exception {
        List<FamilyMember> family = parse();
        DBCache cache = new DBCache(context);
        for (FamilyMember member : family) {
            cache.saveFamilyMember(member);
        }
        // Closing this cache and reading through a newly opened DBCache makes the check go through
        // what was stored.
        cache.close();

        List<FamilyMember> cached = new DBCache(context).getFamily();
        assertEquals(2, cached.size());
        for (int i = 0; i < 2; i++) {
            // The false flag leaves location out of the comparison, as the parcel test below
            // shows.
            assertTrue(cached.get(i).equals(family.get(i), false));
        }
        FamilyMember ann = cached.get(0);
        assertEquals(1, ann.status); // "H"
        // Bob's JSON has no status field, and his cached status comes back as 2.
        assertEquals(2, cached.get(1).status); // none sent
        assertEquals("[Peanuts : severe]", ann.getAllergies().toString());
        assertEquals("555-0100", ann.phoneNumber);
        assertEquals(37.5, ann.getLocation().getLatitude(), 1e-9);
        // lt is 1700000100 in seconds, and the location time is in milliseconds, which gives
        // 1700000100000.
        assertEquals(1700000100000L, ann.getLocation().getTime());
        // address1 and address2 are joined with ", ", giving "1 Main St" + ", " + "Springfield".
        assertEquals("1 Main St, Springfield", ann.getAddress());
        // Bob's LocationInfo is the string "null", which leaves him with no location at all.
        assertNull(cached.get(1).location);
    }

    @Test
    public void anEmailOnlyInTheCommunicationInfoTextIsRead() throws Exception {
        JSONObject bob = new JSONArray(FAMILY).getJSONObject(1);
        // CommunicationInfo is given as a JSON string rather than an array, and Bob has no email
        // field, so the address can only come from parsing that text; the channel is spelled
        // "Email" here.
        bob.put("CommunicationInfo", "[{\"channel\":\"Email\",\"value\":\"bob@example.com\",\"type\":\"home\"}]");
        assertEquals("bob@example.com", InfoUpdateParser.processFamilyMember(bob, context).email);
    }

    @Test
    public void syncChangesAndIntentsKeepEveryField() throws Exception {
        FamilyMember member = parse().get(0);
        member.sex = FamilyMember.FamilyMemberSex.SEX_FEMALE;
        member.instantPhone = "5550100";
        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // from its end.
        Parcel parcel = Parcel.obtain();
        member.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FamilyMember copy = FamilyMember.CREATOR.createFromParcel(parcel);
        // With true every field is compared, including sex and instantPhone, which the JSON did
        // not supply.
        assertTrue(copy.equals(member, true));

        copy.location = null; // the active member keeps its own location
        assertTrue(copy.equals(member, false));
        // Clearing the location changes only what the true comparison looks at.
        assertFalse(copy.equals(member, true));
        // mapPolice is compared even with false, so changing it breaks equality both ways.
        copy.mapPolice = false; // map options come with each sync
        assertFalse(copy.equals(member, false));
    }

    @Test
    public void anUpgradeKeepsTheSignedInUserAndTheCacheWorks() {
        // Builds a version-24 Life360.db holding only a core_user row; DBCache must upgrade it
        // without losing the signed-in user.
        SQLiteDatabase old = context.openOrCreateDatabase("Life360.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE core_user (uid TEXT, oauth_token TEXT, oauth_secret TEXT, email TEXT)");
        old.execSQL("INSERT INTO core_user VALUES ('u9', 'token', 'secret', 'old@example.com')");
        old.setVersion(24);
        old.close();

        DBCache cache = new DBCache(context);
        assertEquals("u9", cache.getActiveUserID());
        // The stored oauth_secret comes back as the token secret for uid u9.
        assertEquals("secret", cache.getAccessToken("u9").getTokenSecret());
        // Saving and reading a member shows that the family table works in the upgraded database.
        cache.saveFamilyMember(new FamilyMember("Ann", "Lee", "u9", "1234"));
        assertEquals(1, cache.getFamily().size());
    }
}
