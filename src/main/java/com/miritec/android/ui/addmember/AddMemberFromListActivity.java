/*
 * Lets the signed-in member pick a phone contact to add as a family member, or enter one by hand.
 * Once the service connects, loadRecommendations fills recommendedKeys from family groups,
 * relationship names, a shared surname, and frequent and starred contacts. loadContacts then
 * builds sections, with an optional Recommended section first and letter sections after, and
 * ContactAdapter shows them as one flat list. A tap reads that contact's emails and phones from
 * the contacts provider and passes them, with the names, to AddFamilyActivity. An OK result from
 * there closes this screen with OK. sections and recommendedKeys are the state these steps share,
 * so the call order in onServiceConnected matters.
 */
package com.miritec.android.ui.addmember;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.signin.IntroActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddMemberFromListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener
{
    protected final String tag = "AddMemberFromListActivity";

    private ContactAdapter adapter;
    private AmazingListView listView;
    /**
     * Lookup keys of recommended contacts, each mapped to itself so the map works as a set.
     * loadRecommendations fills it and loadContacts reads it.
     */
    private HashMap recommendedKeys = new HashMap();

    // Each entry is a Pair of section title and the contacts in that section
    List sections = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.add_family_contact_list);

        String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
        // Only a missing or empty BACK_TITLE extra gets the default back title; a given one is
        // left as it is.
        if (TextUtils.isEmpty(backTitle))
            setBackTitle("Add Family Member");

        setupViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // On request 104, result 106 keeps this screen open; any other result on that request is
        // passed up unchanged and closes the screen.
        if (requestCode == 104)
        {
            if (resultCode != 106)
            {
                this.setResult(resultCode);
                finish();
            }

        }
        // Apart from the check above, RESULT_OK from any request, such as 109 from a contact tap
        // or from manual entry, closes this screen with OK.
        if (resultCode == RESULT_OK)
        {
            // Pass the successful result up to the caller
            this.setResult(RESULT_OK);
            finish();
        }
    }

    private void setupViews()
    {
        // Reuses a shared top bar: it shows the title and hides the logo, comm bar, up button and
        // checkable area.
        TextView topBarTitle = (TextView)findViewById(R.id.top_bar_title);
        topBarTitle.setVisibility(View.VISIBLE);
        topBarTitle.setText(getResources().getString(R.string.invite_family));

        View logo = findViewById(R.id.logo);
        logo.setVisibility(View.GONE);
        View commBar = findViewById(R.id.comm_bar);
        commBar.setVisibility(View.GONE);
        View upButton = findViewById(R.id.up_button);
        upButton.setVisibility(View.GONE);
        View topBarCheck = findViewById(R.id.top_bar_checkable_layout);
        topBarCheck.setVisibility(View.GONE);

        // Screen density is used only to scale the adapter's row padding.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        listView = (AmazingListView)findViewById(R.id.lsComposer);
        // The pinned header uses the same layout as each row's section title, so
        // configurePinnedHeader fills both.
        View header = LayoutInflater.from(this).inflate(R.layout.item_composer_header, listView, false);
        listView.setPinnedHeaderView(header);

        adapter = new ContactAdapter(this, this, dm.density);
        listView.setAdapter(adapter);
        // The adapter receives list taps and forwards them to this activity's onItemClick.
        // setItemClickListener must run before the first tap, because the adapter calls the
        // listener without a null check.
        listView.setOnItemClickListener(adapter);
        adapter.setItemClickListener(this);

        View btnManualEntry = findViewById(R.id.btn_manual_entry);
        // The manual entry button may be absent from the layout, so it is wired only when it is
        // found.
        if (btnManualEntry != null)
        {
            btnManualEntry.setOnClickListener(new ManualEntryClickListener(this));
        }
    }

    /**
     * Rebuilds sections from the contacts provider. Rows come sorted by given name, and contacts
     * are grouped by the first letter of their first name. Must run after recommendedKeys is filled,
     * or the Recommended section stays empty.
     */
    public void loadContacts()
    {
        // Clearing first lets the method be called again. The adapter reads sections directly, so
        // notifyDataSetChanged must follow.
        sections.clear();

        // Lookup keys already listed. A contact with several name rows is listed once, from its
        // first row in given-name order.
        HashMap keySet = new HashMap();

        final Pair<String, List<Contact>> recommended = new Pair<String, List<Contact>>("Recommended",
                new ArrayList<Contact>());

        // Titles are compared with the first character of the first name exactly as written, so
        // only upper-case A to Z can match. A lower-case or any other initial never matches a
        // title.
        final String[] LETTER_SECTIONS = new String[]
        { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
                "V", "W", "X", "Y", "Z" };
        // Index of the current letter. It only moves forward, because each scan starts from it.
        int lastSection = 0;
        Pair<String, List<Contact>> contactSection = new Pair<String, List<Contact>>("A", new ArrayList<Contact>());
        String[] SELECTION_ARGS_NAME = new String[]
        { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
        // One name row per visible raw contact, sorted by given name.
        final Cursor contactQuery = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND "
                        + ContactsContract.Contacts.IN_VISIBLE_GROUP + " > 0", SELECTION_ARGS_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

        while (contactQuery.moveToNext())
        {
            String firstNameValue, lastNameValue;

            lastNameValue = contactQuery.getString(contactQuery
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            firstNameValue = contactQuery.getString(contactQuery
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

            String key = contactQuery.getString(contactQuery.getColumnIndex("lookup"));

            Contact contact = new Contact();
            // Null or empty names are stored as empty strings, so getFullName sees no null for
            // contacts built here.
            if (!TextUtils.isEmpty(firstNameValue))
                contact.setFirstName(firstNameValue);
            else
                contact.setFirstName("");

            if (!TextUtils.isEmpty(lastNameValue))
                contact.setLastName(lastNameValue);
            else
                contact.setLastName("");

            contact.setLookupKey(key);

            // True when either name is non-empty, so contacts with only a last name are listed
            // too.
            if (!TextUtils.isEmpty(firstNameValue) || !TextUtils.isEmpty(lastNameValue))
            {
                if (!keySet.containsKey(contact.getLookupKey()))
                {
                    keySet.put(contact.getLookupKey(), contact.getLookupKey());
                    // A recommended contact goes into Recommended and also into its letter section
                    // below.
                    if (this.recommendedKeys.containsKey(contact.getLookupKey()))
                    {
                        recommended.second.add(contact);
                    }

                    // Starts a new section when the first name is blank or its initial differs
                    // from the current letter. Example with sorted names Adam, Ann, Bob: Adam and
                    // Ann match A and join the first section; Bob differs, so the A section is
                    // pushed and the scan finds B at index 1.
                    if (contact.getFirstName() == null || contact.getFirstName().trim().length() <= 0
                            || !contact.getFirstName().substring(0, 1).equals(LETTER_SECTIONS[lastSection]))
                    {
                        // The current section is pushed only if it holds contacts. So the initial
                        // empty A section is dropped when the first contact is not under A.
                        if (contactSection.second.size() > 0)
                            sections.add(contactSection);

                        // Looks for the initial at or after the current letter. If nothing matches
                        // (a blank, lower-case or earlier initial), lastSection stays put and the
                        // new section repeats the current title. For example, a contact with only
                        // a last name, read while at C, starts another section titled C.
                        for (int i = lastSection; i < LETTER_SECTIONS.length; i++)
                        {
                            if (contact.getFirstName() != null && contact.getFirstName().trim().length() > 0
                                    && contact.getFirstName().substring(0, 1).equals(LETTER_SECTIONS[i]))
                            {
                                lastSection = i;
                                break;
                            }
                        }

                        contactSection = new Pair<String, List<Contact>>(LETTER_SECTIONS[lastSection],
                                new ArrayList<Contact>());
                        contactSection.second.add(contact);
                    }
                    else
                    {
                        if (contactSection.first.substring(0, 1).equalsIgnoreCase(LETTER_SECTIONS[lastSection]))
                        {
                            contactSection.second.add(contact);
                        }
                        else
                        {
                            for (int i = lastSection; i < LETTER_SECTIONS.length; i++)
                            {
                                if (contact.getFirstName() != null && contact.getFirstName().trim().length() > 0
                                        && contact.getFirstName().substring(0, 1).equals(LETTER_SECTIONS[i]))
                                {
                                    lastSection = i;
                                }

                            }

                            contactSection = new Pair<String, List<Contact>>(LETTER_SECTIONS[lastSection],
                                    new ArrayList<Contact>());
                            contactSection.second.add(contact);
                        }
                    }
                }
            }
        }
        contactQuery.close();

        // Recommended is put in front only when it has members.
        if (recommended.second.size() > 0)
            sections.add(0, recommended);

        // The last section is always appended, even when empty. An empty section adds no rows,
        // because the adapter's count and locate walk skip it.
        sections.add(contactSection);

        // The empty-state text depends on keySet, so it shows only when no contact had a first or
        // last name.
        if (keySet.size() == 0)
        {
            this.findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
        }
        else
        {
            this.findViewById(R.id.txt_empty).setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether the contact with this lookup key has no email row matching email; an empty
     * or null email counts as unused without a query. The email is the LIKE pattern, so a % or _
     * in it acts as a wildcard. loadRecommendations passes the member's own email, which keeps
     * contacts carrying that address out of the recommendations.
     */
    private boolean isEmailUnused(String lookupKey, String email)
    {
        boolean unused = true;
        if (!TextUtils.isEmpty(email))
        {
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY
                    + " = ? AND " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
            Cursor emailsQuery = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]
                    { ContactsContract.CommonDataKinds.Email.DATA },
                    selection,
                    new String[]
                    { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, lookupKey, email }, null);

            try
            {
                unused = emailsQuery.getCount() == 0;
            }
            finally
            {
                // Closed in finally so the cursor is released even if counting throws.
                emailsQuery.close();
            }
        }
        return unused;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The position counts rows across all sections, mapped back through ContactAdapter.locate.
        Contact c = adapter.getContact(position);
        Log.d(tag, "onItemClick selected");

        Cursor cur;
        final String[] emColumns = new String[]
        { ContactsContract.CommonDataKinds.Email.DATA };
        final String[] emArgs = new String[]
        { c.getLookupKey() };

        // Every email row with this lookup key is appended to the contact's own list, in provider
        // order.
        cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emColumns,
                ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + "=?", emArgs, null);

        if (cur != null)
            while (cur.moveToNext())
            {
                String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                Log.d(tag, email);
                c.getEmails().add(email);
            }

        cur.close();

        // Phone numbers are gathered the same way, by lookup key.
        cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
        { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?", new String[]
                { c.getLookupKey() }, null);

        if (cur != null)
            while (cur.moveToNext())
            {
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                Log.d(tag, number);
                c.getPhones().add(number);
            }

        cur.close();

        Intent intent = new Intent(this, AddFamilyActivity.class);
        // REQUEST_CODE is passed on only when this screen received it.
        if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE"))
        {
            intent.putExtra("com.miritec.ui.REQUEST_CODE",
                    getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0));
        }
        intent.putExtra("com.miritec.ui.FIRST_NAME", c.getFirstName());
        intent.putExtra("com.miritec.ui.LAST_NAME", c.getLastName());
        // AddFamilyActivity shows the name from FULL_NAME.
        intent.putExtra("com.miritec.ui.FULL_NAME", c.getFullName());
        // With one phone, only PHONE_NUMBER is sent. With several, PHONE_NUMBERS holds them all
        // and PHONE_NUMBER holds the first. With none, neither extra is set. Emails follow the
        // same rule.
        if (c.getPhones().size() == 1)
        {
            String phoneNumber = (String)c.getPhones().get(0);
            intent.putExtra("com.miritec.ui.PHONE_NUMBER", phoneNumber);
        }
        else if (c.getPhones().size() > 1)
        {
            String[] phoneNumbers = new String[c.getPhones().size()];
            c.getPhones().toArray(phoneNumbers);

            intent.putExtra("com.miritec.ui.PHONE_NUMBERS", phoneNumbers);
            String phoneNumber = (String)c.getPhones().get(0);
            intent.putExtra("com.miritec.ui.PHONE_NUMBER", phoneNumber);
        }
        if (c.getEmails().size() == 1)
        {
            String email = (String)c.getEmails().get(0);
            intent.putExtra("com.miritec.ui.EMAIL", email);
        }
        else if (c.getEmails().size() > 1)
        {
            String[] emails = new String[c.getEmails().size()];
            c.getEmails().toArray(emails);

            intent.putExtra("com.miritec.ui.EMAILS", emails);
            String email = (String)c.getEmails().get(0);
            intent.putExtra("com.miritec.ui.EMAIL", email);
        }

        // Request 109 comes back to onActivityResult, where RESULT_OK closes this screen.
        startActivityForResult(intent, 109);
    }

    /**
     * Adds candidates to keys (lookup key mapped to itself) and their display names to names, in
     * five stages: visible family-group members, relationship names, same surname, frequently
     * contacted, and starred. A contact is added only once, needs a non-empty name, and must pass
     * isEmailUnused for addingEmail. Each membership query and each later stage runs in its own
     * try, so a failure is logged and the following stages still run.
     */
    private void loadRecommendations(String firstName, String lastName, String addingEmail, List<String> names,
            HashMap keys)
    {

        String[] PROJECTION_GROUPS = new String[]
        { ContactsContract.Groups._ID, // 0
                ContactsContract.Groups.SOURCE_ID // 1
        };
        // Find the family groups
        String selection = ContactsContract.Groups.TITLE + " like ? AND " + ContactsContract.Groups.GROUP_VISIBLE
                + " > 0 AND " + ContactsContract.Groups.DELETED + " = 0";
        // Visible, undeleted groups whose title contains family anywhere, through the pattern
        // %family%.
        Cursor groups = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, PROJECTION_GROUPS, selection,
                new String[]
                { "%family%" // Select Family Groups
                }, null);
        if (groups.moveToFirst())
        {
            do
            {
                String groupId = groups.getString(0);
                String sourceId = groups.getString(1);

                try
                {
                    // Members are matched by the group's row id or its source id, with one query
                    // per group.
                    Cursor membership = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[]
                            {
                                    ContactsContract.Contacts.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY },
                            ContactsContract.Data.MIMETYPE + " = ? AND (" + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                                    + " = ? OR " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID + " = ?)",
                            new String[]
                            { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId,
                                    sourceId }, null);

                    // Keys already present are skipped, so a member of several family groups is
                    // added once.
                    if (membership.moveToFirst())
                    {
                        do
                        {
                            String name = membership.getString(0);
                            String lookupKey = membership.getString(1);
                            if (!keys.containsKey(lookupKey) && !TextUtils.isEmpty(name)
                                    && isEmailUnused(lookupKey, addingEmail))
                            {
                                keys.put(lookupKey, lookupKey);
                                names.add(name);
                            }
                        }
                        while (membership.moveToNext());
                    }

                    membership.close();
                }
                catch (Exception e)
                {
                    Log.e(tag, "Could not run contacts query", e);

                }
            }
            while (groups.moveToNext());
        }
        groups.close();

        // Matches display names that are exactly Mom, Dad, Sis or Bro, or that start with Uncle,
        // Aunt, Grandpa or Grandma. Only visible contacts with a phone number count.
        String selectionWhere = "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Mom' OR "
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Dad' OR " + ContactsContract.Contacts.DISPLAY_NAME
                + " LIKE 'Uncle%' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Aunt%' OR "
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Sis' OR " + ContactsContract.Contacts.DISPLAY_NAME
                + " LIKE 'Bro' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Grandpa%' OR "
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Grandma%') AND "
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP
                + " > 0";

        try
        {
            Cursor cur = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]
                    { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME }, selectionWhere,
                    null, null);
            if (cur.moveToFirst())
            {
                do
                {
                    String name = cur.getString(1);
                    String key = cur.getString(0);
                    if (!keys.containsKey(key) && !TextUtils.isEmpty(name) && isEmailUnused(key, addingEmail))
                    {
                        keys.put(key, key);
                        names.add(name);
                    }
                }
                while (cur.moveToNext());
            }
            cur.close();
        }
        catch (Exception e)
        {
            Log.e(tag, "Could not run contacts query", e);

        }

        // Counts the keys found so far, both from groups and from titles. It assumes keys came in
        // empty.
        int groupAndTitleRecommend = keys.size();
        int surNameRecommend = 0;

        // The surname stage runs only when the last name is known; otherwise surNameRecommend
        // stays 0.
        if (!TextUtils.isEmpty(lastName))
        {
            try
            {
                String[] PROJECTION = new String[]
                { ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY, // 0
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME // 1
                };
                // The last name is the LIKE pattern with no added wildcards, so the whole family
                // name must match it.
                String select = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND "
                        + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " like ? AND "
                        + ContactsContract.CommonDataKinds.StructuredName.IN_VISIBLE_GROUP + " > 0";
                Cursor cur = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        select,
                        new String[]
                        { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, lastName }, null);

                if (cur.moveToFirst())
                {
                    do
                    {
                        String name = cur.getString(1);
                        String key = cur.getString(0);
                        if (!keys.containsKey(key) && !TextUtils.isEmpty(name))
                        {
                            // Don't recommend your name
                            if (!TextUtils.isEmpty(firstName) && name.toLowerCase().contains(firstName.toLowerCase()))
                                continue;

                            if (isEmailUnused(key, addingEmail))
                            {
                                keys.put(key, key);
                                names.add(name);
                            }
                        }
                    }
                    while (cur.moveToNext());
                }
                cur.close();
            }
            catch (Exception e)
            {
                Log.e(tag, "Could not run contacts query", e);

            }

            // Counts only the keys this stage added: for example, 4 keys before and 6 after gives
            // 2.
            surNameRecommend = keys.size() - groupAndTitleRecommend;
        }

        // Frequently contacted
        try
        {
            // Contacts reached more than three times, most contacted first, so the most contacted
            // are kept when the cap is reached.
            Cursor cur = this.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]
                    { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME },
                    ContactsContract.Contacts.TIMES_CONTACTED + " > 3 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP
                            + " > 0 AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null,
                    ContactsContract.Contacts.TIMES_CONTACTED + " DESC");
            // The cap of 10 names applies only here and in the starred stage. If earlier stages
            // already found 10 or more, this stage adds nothing; with 7, at most 3 more are added
            // across both stages.
            if (cur.moveToFirst() && names.size() < 10)
            {
                do
                {
                    String key = cur.getString(0);
                    if (!keys.containsKey(key))
                    {
                        String name = cur.getString(1);
                        if (!TextUtils.isEmpty(name) && isEmailUnused(key, addingEmail))
                        {
                            keys.put(key, key);
                            names.add(name);
                        }
                    }
                }
                while (cur.moveToNext() && names.size() < 10);
            }
            cur.close();
        }
        catch (Exception e)
        {
            Log.e(tag, "Could not run contacts query", e);
        }

        // Starred
        try
        {
            // Starred contacts with a phone. Unlike the other contact queries here, this one does
            // not require a visible group.
            Cursor cur = this.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]
                    { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME },
                    ContactsContract.Contacts.STARRED + " > 0 AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER
                            + " > 0", null, null);
            if (cur.moveToFirst() && names.size() < 10)
            {
                do
                {
                    String key = cur.getString(0);
                    if (!keys.containsKey(key))
                    {
                        String name = cur.getString(1);
                        if (!TextUtils.isEmpty(name) && isEmailUnused(key, addingEmail))
                        {
                            keys.put(key, key);
                            names.add(name);
                        }
                    }
                }
                while (cur.moveToNext() && names.size() < 10);
            }
            cur.close();
        }
        catch (Exception e)
        {
            Log.e(tag, "Could not run contacts query.", e);

        }

        // Report how many recommendations came from titles and from the surname
        Metrics.event("add-fm-recommender", "titles", groupAndTitleRecommend, "surname", surNameRecommend);
    }

    @Override
    public void onServiceConnected()
    {
        Log.d(tag, "onServiceConnected");
        super.onServiceConnected();

        // names is filled only so loadRecommendations can apply its cap of 10; nothing reads it
        // afterwards.
        List<String> names = new ArrayList<String>();
        try
        {
            // When not authorized, checkAuthorized has already finished this screen and started
            // IntroActivity. Recommendations are then skipped, but loadContacts below still runs.
            if (checkAuthorized())
            {
                FamilyMember me = getService().getActiveFamilyMember();
                // No active member closes the screen before any contacts are loaded.
                if (me == null)
                {
                    this.finish();
                    return;
                }
                // Fills recommendedKeys, which loadContacts then uses to build the Recommended
                // section.
                this.loadRecommendations(me.getFirstName(), me.getLastName(), me.getEmail(), names, this.recommendedKeys);
            }
        }
        catch (RemoteException ex)
        {
            Log.e(tag, "Could not get member", ex);
            this.finish();
            return;
        }

        loadContacts();

        // The adapter reads sections on every call, so this refresh shows the rebuilt list.
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns false, after finishing this screen and starting IntroActivity, when the service
     * reports the user as not authorized. If the check throws RemoteException, the error is logged
     * and true is returned, so callers go on as if authorized.
     */
    private boolean checkAuthorized()
    {
        getIntent().getData();
        try
        {
            if (!getService().isAuthorized())
            {
                finish();
                startActivity(new Intent(getApplicationContext(), IntroActivity.class));
                return false;
            }
        }
        catch (RemoteException ex)
        {
            Log.e(tag, "Couldn't check authorized state", ex);
        }

        return true;
    }

    /**
     * The contacts of every section in one list. A row shows its section's title above the name
     * when it is the first of its section, and the pinned header shows the title of the top row's
     * section. Taps go on to the listener set here.
     */
    static class ContactAdapter extends AmazingAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Owner whose sections list is read on every call; the adapter keeps no copy of it.
         */
        private final AddMemberFromListActivity activity;
        private final Context context;
        private final int padding;
        private AdapterView.OnItemClickListener itemClickListener;

        ContactAdapter(AddMemberFromListActivity activity, Context context, float density)
        {
            this.activity = activity;
            this.context = context;
            // Row padding in pixels is 10 scaled by density; for example, density 1.5 gives 15.
            this.padding = (int)(10 * density);
        }

        void setItemClickListener(AdapterView.OnItemClickListener listener)
        {
            itemClickListener = listener;
        }

        @SuppressWarnings("unchecked")
        private Pair<String, List<Contact>> section(int index)
        {
            return (Pair<String, List<Contact>>)activity.sections.get(index);
        }

        /** The index of the section holding a position, and the position's index within it. */
        private int[] locate(int position)
        {
            int index = 0;
            // Subtracts each section's size until the position falls inside one. Example with
            // sizes 2, 3 and 1: position 4 becomes 2, then index 2 in section 1. Empty sections
            // are passed over. The position must be below getCount, or the walk runs past the last
            // section.
            while (position >= section(index).second.size())
            {
                position -= section(index).second.size();
                index++;
            }
            return new int[] { index, position };
        }

        Contact getContact(int position)
        {
            int[] at = locate(position);
            return section(at[0]).second.get(at[1]);
        }

        @Override
        public int getCount()
        {
            // The row count is the total of all section sizes, because section titles are drawn
            // inside rows rather than as separate rows.
            int count = 0;
            for (int i = 0; i < activity.sections.size(); i++)
                count += section(i).second.size();
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            return getContact(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they change whenever sections are rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is taken to be one built below, with the title view as child 0 and
            // the name as child 1.
            LinearLayout row = (LinearLayout)convertView;
            if (row == null)
            {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.addView(LayoutInflater.from(context).inflate(R.layout.item_composer_header, row, false));
                TextView name = new TextView(context);
                name.setPadding(padding, padding, padding, padding);
                row.addView(name);
            }
            configurePinnedHeader(row.getChildAt(0), position);
            // The title shows only above the first contact of each section.
            row.getChildAt(0).setVisibility(locate(position)[1] == 0 ? View.VISIBLE : View.GONE);
            ((TextView)row.getChildAt(1)).setText(getContact(position).getFullName());
            return row;
        }

        /**
         * Sets a header's title to the section name of the given position. It fills both the
         * pinned header and each row's own title view.
         */
        @Override
        public void configurePinnedHeader(View header, int position)
        {
            ((TextView)header.findViewById(R.id.txt_title)).setText(section(locate(position)[0]).first);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /** Adds a member typed in by hand. */
    static class ManualEntryClickListener implements View.OnClickListener
    {
        private final AddMemberFromListActivity activity;

        ManualEntryClickListener(AddMemberFromListActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View v)
        {
            // Starts AddFamilyActivity with no contact extras, under request 109, so RESULT_OK
            // closes this screen just as a contact tap does.
            activity.startActivityForResult(new Intent(activity, AddFamilyActivity.class), 109);
        }
    }
}
