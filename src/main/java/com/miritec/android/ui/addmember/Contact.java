/*
 * Holds one picked contact's lookup key, first and last name, and email and phone lists, and
 * carries them through a Parcel. AddMemberFromListActivity sets the names and key from name rows,
 * and later appends emails and phones to the lists the getters return. writeToParcel and CREATOR
 * must keep the same field order.
 */
package com.miritec.android.ui.addmember;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Parcelable
{

    private String lookupKey;

    private long id;
    private String firstName;
    private String lastName;
    /**
     * Raw lists of strings. The getters return these same lists, so callers add to them in place.
     */
    private List emails = new ArrayList();
    private List phones = new ArrayList();

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getLookupKey()
    {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey)
    {
        this.lookupKey = lookupKey;
    }

    public List getEmails()
    {
        return emails;
    }

    public List getPhones()
    {
        return phones;
    }

    /**
     * Joins first and last name with a space and trims, so a missing part leaves no stray space:
     * Ann with an empty last name gives Ann. A null part would be appended as the text null.
     */
    public String getFullName()
    {
        return new StringBuffer().append(getFirstName()).append(" ").append(getLastName()).toString().trim();
    }

    /** Read back by CREATOR in the same order. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order is id, lookup key, first name, last name, emails, phones.
        dest.writeLong(id);
        dest.writeString(this.lookupKey);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);

        dest.writeList(this.emails);
        dest.writeList(this.phones);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>()
    {
        public Contact createFromParcel(Parcel in)
        {
            Contact contact = new Contact();
            contact.id = in.readLong();
            contact.lookupKey = in.readString();
            contact.firstName = in.readString();
            contact.lastName = in.readString();
            // Fills the lists created with the new Contact. String elements need no class loader,
            // so null is passed.
            in.readList(contact.emails, null);
            in.readList(contact.phones, null);
            return contact;
        }

        public Contact[] newArray(int size)
        {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents()
    {
        // Nothing here needs special content flags, so 0 is returned.
        return 0;
    }

    @Override
    public String toString()
    {
        return "Contact [lookupKey=" + lookupKey + ", id=" + id + ", firstName=" + firstName + ", lastName="
                + lastName + ", emails=" + emails + ", phones=" + phones + "]";
    }

}
