/*
 * Stores and loads family members in the "core_contacts" SQLite table, one row per member keyed by
 * "uid". loadFamily reads every row by column position into a FamilyMember, turns ", "-joined text
 * columns back into lists and rebuilds a cached location when one is stored. save flattens a
 * member back into column values and then updates the row with that uid or inserts a new one. The
 * remaining writers change only the location columns, or delete one row or all rows. Only save
 * takes the shared static lock.
 */
package com.miritec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.TextUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FamilyDataAdapter {
    private static final String LOG_TAG = "FamilyDataAdapter";
    private DbHelper dbHelper;
    /**
     * Static, so one lock covers every adapter instance; save holds it across the existence check
     * and the write, so two concurrent saves of a new uid can't both see "no row" and both insert.
     */
    private static final Object familyDBLock = new Object();

    /**
     * Column names used both by the loadFamily projection and by save, so the two stay in step.
     */
    public static final String PRIMARY_DEVICE_TYPE = "primary_device_type";
    public static final String ON_DEMAND_LOCATION  = "odl";
    public static final String DEVICE_ENABLED      = "device_enabled";
    public static final String MAP_OFFENDERS       = "map_offenders";
    public static final String MAP_HOSPITALS       = "map_hospitals";
    public static final String MAP_POLICE       = "map_police";
    public static final String MAP_FIRE         = "map_fire";

    public static final String ADMIN               = "admin";
    public static final String EMAIL               = "email";
    public static final String PHONE               = "phone";
    public static final String EMAIL_IS_LOGIN               = "email_is_login";

    public FamilyDataAdapter(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns every stored member in cursor order; an empty table gives an empty list because
     * moveToFirst leaves the cursor after the last row and the loop never runs. An SQLiteException
     * is logged and also yields an empty list, so callers can't tell a read failure from an empty
     * family.
     */
    public List<FamilyMember> loadFamily()
    {
        List<FamilyMember> output;
        try {
            String uidColumn = "uid";
            String lastName = "l_name";
            String firstName = "f_name";
            String pinColumn = "pin";
            String activeAccountColumn = "account_id";
            String contactMedicalCondition = "contact_med_condition";
            String contactMedicalAlergies = "contact_med_alergies";
            String contactMedicalMedications = "contact_med_medications";
            String contactMedicalDoctorsHeader = "contact_med_doctors_hdr";
            String contactMedicalDoctors = "contact_med_doctors";
            String contactData = "contact_data";
            String contactType = "contact_type";
            String contactChannel = "contact_channel";
            String contactImgLink = "contact_img_link";
            String contactStatus = "contact_status";
            String contactAddress1 = "contact_address1";
            String contactAddress2 = "contact_address2";
            String contactStatusTime = "contact_status_time";
            String contactLocationTime = "contact_location_time";
            String contactLatitude = "lat";
            String contactLongitude = "lon";
            String contactAccuracy = "accuracy";

            List<FamilyMember> members = new ArrayList<FamilyMember>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The projection order must match the c.getX(i++) sequence below exactly; a new column
            // has to be added at the same position in both places, or every later field shifts by
            // one.
            Cursor c = db.query(
                    "core_contacts",
                    new String[] {
                            uidColumn, lastName, firstName, pinColumn, activeAccountColumn,
                            ADMIN, contactMedicalCondition, contactMedicalAlergies,
                            contactMedicalMedications, contactMedicalDoctorsHeader, contactMedicalDoctors,
                            contactData, contactType, contactChannel, contactImgLink,
                            contactStatus,contactStatusTime, PRIMARY_DEVICE_TYPE, ON_DEMAND_LOCATION, DEVICE_ENABLED,
                            contactAddress1, contactAddress2,contactLocationTime, contactLatitude,
                            contactLongitude,   contactAccuracy, MAP_OFFENDERS, MAP_HOSPITALS,
                            MAP_POLICE, MAP_FIRE, EMAIL, EMAIL_IS_LOGIN, PHONE
                    },
                    null,
                    null,
                    null,
                    null,
                    null);

            int i;
            boolean admin;
            String email;
            boolean isEmailLogin;
            String phoneNumber;
            c.moveToFirst();

            while (!c.isAfterLast())
            {
                // The column index restarts at 0 for each row because the values are read
                // positionally.
                i =0;
                String uid = c.getString(i++);
                String ln = c.getString(i++);
                String fn = c.getString(i++);
                String pin = c.getString(i++);
                String accountId = c.getString(i++);
                // Booleans are stored as integers, and any value above 0 counts as true.
                admin = c.getInt(i++) > 0;
                String conds = c.getString(i++);
                String allergies = c.getString(i++);
                String meds = c.getString(i++);
                String docheader = c.getString(i++);
                String docs = c.getString(i++);

                String ec_data = c.getString(i++);
                String ec_type = c.getString(i++);
                String ec_channel = c.getString(i++);
                String ec_img_link = c.getString(i++);
                String ec_status = c.getString(i++);
                long status_time = c.getLong(i++);
                int primaryDeviceType = c.getInt(i++);
                int odl = c.getInt(i++);
                boolean deviceEnabled = c.getInt(i++) > 0;
                String address1 = Utils.replaceNotNull(c.getString(i++), "\"", "'");
                String address2 = Utils.replaceNotNull(c.getString(i++), "\"", "'");
                long location_time = c.getLong(i++);
                // Coordinates come back as integer microdegrees and are only turned into degrees
                // further down.
                int latitudeE6 = c.getInt(i++);
                int longitudeE6 = c.getInt(i++);
                int locationAccuracy = c.getInt(i++);

                boolean mapOffenders = c.getInt(i++) > 0;
                boolean mapHospitals = c.getInt(i++) > 0;
                boolean mapPolice = c.getInt(i++) > 0;
                boolean mapFire = c.getInt(i++) > 0;
                email = c.getString(i++);
                isEmailLogin = c.getInt(i++) > 0;
                phoneNumber = c.getString(i++);

                FamilyMember fm = new FamilyMember(fn, ln, uid, pin);
                fm.accountId = accountId;
                fm.isAdmin = admin;
                fm.email = email;
                fm.isEmailLogin = isEmailLogin;
                fm.phoneNumber = phoneNumber;


                // Unknown or null status text becomes code 2, as described at txtToStatus.
                fm.status = txtToStatus(ec_status);
                fm.statusUpdatedTime = status_time;
                fm.primaryDevice = primaryDeviceType;
                fm.odl = odl;
                fm.deviceEnabled = deviceEnabled;
                fm.locationUpdatedTime = location_time;
                // An empty string is normalised to null, so callers only need a null check for "no
                // photo".
                fm.photoLink = (ec_img_link == null || ec_img_link.length() == 0) ? null : ec_img_link;
                fm.mapOffenders = mapOffenders;
                fm.mapHospitals = mapHospitals;
                fm.mapPolice = mapPolice;
                fm.mapFire = mapFire;

                // fillList appends to the lists the FamilyMember already holds, so those lists
                // must be non-null; each list column is split on ", ".
                fillList(fm.emergencyContact_channel, ec_channel);
                fillList(fm.emergencyContact_data, ec_data);
                fillList(fm.emergencyContact_type, ec_type);

                fillList(fm.medicalInformation_allergies, allergies);
                fillList(fm.medicalInformation_medicalConditions, conds);
                fillList(fm.medicalInformation_medications, meds);

                fillList(fm.doc_content, docs);
                fillList(fm.doc_header, docheader);


                Log.v(LOG_TAG, "getUserContacts: fm - " + fm + " lat " +
                    latitudeE6 + " lon " + longitudeE6 + " accuracy " + locationAccuracy);

                // Coordinates are stored as microdegrees; -1 means no cached location
                if(latitudeE6 != -1 && longitudeE6 != -1)
                {
                    Location loc = new Location("FAMILY_CACHE");
                    // Integer microdegrees divided by 1E6 give degrees, e.g. 40712776 becomes
                    // 40.712776.
                    loc.setLatitude((latitudeE6 / 1E6));
                    loc.setLongitude((longitudeE6 / 1E6));
                    loc.setAccuracy(locationAccuracy);
                    // The fix time is the stored location timestamp and not the time of loading.
                    loc.setTime(location_time);

                    MapLocation newLoc = new MapLocation(loc);
                    // Address text is attached only when a location exists, so a row with lat or
                    // lon at -1 drops its address as well.
                    newLoc.setAddress(address1, address2);
                    fm.location = newLoc;
                }

                members.add(fm);

                c.moveToNext();
            }

            c.close();
            output = members;
        }
        catch (SQLiteException sqlE)
        {
            Log.e(LOG_TAG, "Could not load the family", sqlE);
            output = new ArrayList<FamilyMember>();
        }

        return output;
    }

    /**
     * Removes the row with this uid; an unknown uid deletes nothing. This runs without
     * familyDBLock.
     */
    public void delete(String userUid)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("core_contacts",
                "uid=?",
                new String[] { userUid });
    }

    /**
     * Upserts by uid: every column is rebuilt from the member, and status and the list fields are
     * converted to the text forms that loadFamily parses back.
     */
    public void save(FamilyMember member)
    {
        synchronized (familyDBLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String where = "uid=?";
            String[] whereArgs = { member.uid };

            ContentValues values = new ContentValues();
            values.put("uid", member.uid);
            values.put("l_name", member.lastName);
            values.put("f_name", member.firstName);
            values.put("pin", member.personalPin);
            values.put("account_id", member.accountId);
            // ContentValues stores the boolean as an integer, which loadFamily reads back with the
            // "> 0" test.
            values.put(ADMIN, member.isAdmin);
            // Lists are joined with ", " and come back through fillList split on the same
            // separator; for example ["asthma","diabetes"] is stored as "asthma, diabetes". An
            // empty or null list is stored as "", which loads as an empty list. An entry that
            // itself contains ", " comes back as separate entries.
            values.put("contact_med_condition", joinToString(member.medicalInformation_medicalConditions));
            values.put("contact_med_alergies", joinToString(member.medicalInformation_allergies));
            values.put("contact_med_medications", joinToString(member.medicalInformation_medications));
            values.put("contact_med_doctors_hdr", joinToString(member.doc_header));
            values.put("contact_med_doctors", joinToString(member.doc_content));
            values.put("contact_data", joinToString(member.emergencyContact_data));
            values.put("contact_type", joinToString(member.emergencyContact_type));
            values.put("contact_channel", joinToString(member.emergencyContact_channel));
            values.put("contact_img_link", member.photoLink);
            // Codes other than 0 and 1 are written as "STATUS_UNKNOWN", which loads back as 2.
            values.put("contact_status", statusToTxt(member.status));
            values.put(PRIMARY_DEVICE_TYPE, member.primaryDevice);
            values.put(ON_DEMAND_LOCATION, member.odl);
            values.put(MAP_OFFENDERS, member.mapOffenders);
            values.put(MAP_HOSPITALS, member.mapHospitals);
            values.put(MAP_POLICE, member.mapPolice);
            values.put(MAP_FIRE, member.mapFire);
            values.put(EMAIL, member.email);
            values.put(EMAIL_IS_LOGIN, member.isEmailLogin);
            values.put(PHONE, member.phoneNumber);
            values.put(DEVICE_ENABLED, member.deviceEnabled);
            values.put("contact_status_time",member.statusUpdatedTime);

            // With no location, the location columns are left out entirely: an update keeps the
            // previously stored coordinates and address, and an insert leaves them to whatever the
            // table supplies.
            if (member.location != null) {
                values.put("contact_address1", member.location.getAddress1());
                values.put("contact_address2", member.location.getAddress2());
                values.put("contact_location_time", member.locationUpdatedTime);
                values.put("lat", member.location.getLatitudeE6());
                values.put("lon", member.location.getLongitudeE6());
                // Accuracy is truncated to whole metres, e.g. 12.7 is stored as 12.
                values.put("accuracy", (int)member.location.getAccuracy());
            }

            // The check and the write both run inside the lock so the pair acts as one step among
            // save callers.
            if (DbHelper.recordExists(db, "core_contacts", where, whereArgs))
            {
                db.update(
                        "core_contacts",
                        values,
                        where,
                        whereArgs);
            }
            else
            {
                db.insert("core_contacts", null, values);
            }
        }
    }

    /**
     * Overwrites only the location time and coordinates, expected in the same microdegree form as
     * the "lat" and "lon" columns; the address columns keep their old values. If no row has this
     * uid, nothing changes.
     */
    public void setUpdatedLocation(String userUid, Date time, int latitude, int longitude, int accuracy) {
        ContentValues val = new ContentValues();
        // Dates are stored as epoch milliseconds, the same unit loadFamily passes to
        // Location.setTime.
        val.put("contact_location_time", time.getTime());
        val.put("lat", latitude);
        val.put("lon", longitude);
        val.put("accuracy", accuracy);

        updateContacts(val, userUid);
    }

    /**
     * Refreshes only the location timestamp and leaves the stored coordinates as they are.
     */
    public void setLastUpdate(String userUid, Date time){
        ContentValues val = new ContentValues();
        val.put("contact_location_time", time.getTime());

        updateContacts(val, userUid);
    }

    public void clear()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A where clause of "1 = 1" matches every row, so the whole table is emptied while its
        // schema stays.
        db.delete("core_contacts", "1 = 1", null);
    }

    /**
     * A shared update by uid for the partial setters; a uid with no row makes this a no-op.
     */
    private void updateContacts(ContentValues values, String uid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        db.update("core_contacts", values, "uid=?", new String[]{uid});
    }

    /**
     * Maps "STATUS_OK" to 0 and "STATUS_HELP" to 1; null and any other text, including
     * "STATUS_UNKNOWN", map to 2. The result is the inverse of statusToTxt for codes 0 and 1.
     */
    private static int txtToStatus(String txt)
    {
        int status;

        if (txt != null)
        {
            if (txt.equals("STATUS_OK"))
            {
                status = 0;
            }
            else if (txt.equals("STATUS_HELP"))
            {
                status = 1;
            }
            else
            {
                status = 2;
            }
        }
        else
        {
            status = 2;
        }

        return status;
    }

    private static String statusToTxt(int status)
    {
        switch (status)
        {
            case 0:
                return "STATUS_OK";

            case 1:
                return "STATUS_HELP";

            default:
                return "STATUS_UNKNOWN";
        }
    }

    /**
     * For example ["a","b"] gives "a, b", and null or an empty list gives "".
     */
    private static String joinToString(List<String> lst)
    {
        String txt;

        if (lst == null || lst.size() == 0)
        {
            txt = "";
        }
        else
        {
            txt = TextUtils.join(", ", lst);
        }

        return txt;
    }

    /**
     * For example "a, b" appends "a" and "b"; null or "" adds nothing. Existing entries in lst are
     * kept, so calling this twice on the same list duplicates entries.
     */
    private static void fillList(List<String> lst, String values) {
        if (TextUtils.isEmpty(values) == false) {
            lst.addAll(Arrays.asList(values.split(", ")));
        }
    }
}
