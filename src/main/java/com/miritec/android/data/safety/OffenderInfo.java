/*
 * Carries one offender's descriptive fields as strings and passes them between components as a
 * Parcelable. writeToParcel writes the eleven strings in a fixed order, and the Parcel
 * constructor, which CREATOR calls, reads them back in that same order.
 */
package com.miritec.android.data.safety;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * What the offenders service tells about a person (LoadOffenders). An empty offence means only
 * the summary is loaded; photoFile is the local copy of the photo and is not parcelled.
 */
public class OffenderInfo implements Parcelable {
	/**
	 * A new instance holds empty strings, but an unparcelled one holds exactly what was written,
	 * so a field that was set to null comes back null.
	 */
	public String fullName = "";
	public String photoLocation = "";
	public String age = "";
	public String dob = "";
	public String eyes = "";
	public String gender = "";
	public String hair = "";
	public String height = "";
	public String race = "";
	public String weight = "";
	public String offence = "";
	/**
	 * Not written to the Parcel, so it is null on every unparcelled copy.
	 */
	public File photoFile;

	public OffenderInfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Adding or moving a field on only one side
	 * shifts every later value into the wrong field.
	 */
	public OffenderInfo(Parcel in) {
		fullName = in.readString();
		photoLocation = in.readString();
		age = in.readString();
		dob = in.readString();
		eyes = in.readString();
		gender = in.readString();
		hair = in.readString();
		height = in.readString();
		race = in.readString();
		weight = in.readString();
		offence = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Keep this order in step with the Parcel constructor above.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullName);
		dest.writeString(photoLocation);
		dest.writeString(age);
		dest.writeString(dob);
		dest.writeString(eyes);
		dest.writeString(gender);
		dest.writeString(hair);
		dest.writeString(height);
		dest.writeString(race);
		dest.writeString(weight);
		dest.writeString(offence);
	}

	public static final Parcelable.Creator<OffenderInfo> CREATOR = new Parcelable.Creator<OffenderInfo>() {
		public OffenderInfo createFromParcel(Parcel in) {
			return new OffenderInfo(in);
		}

		public OffenderInfo[] newArray(int size) {
			return new OffenderInfo[size];
		}
	};
}
