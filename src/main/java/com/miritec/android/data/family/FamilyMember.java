/*
 * Holds one family member's profile, status, device and map options, location, and emergency,
 * medical and document lists as public fields. As a Parcelable, the Parcel constructor reads
 * exactly what writeToParcel writes and in the same order: fifteen strings, four ints, the sex
 * ordinal, two longs, an eleven-element boolean array, the location parcelable, then the nine
 * string lists in lists() order. equals(other, compareLocation) compares the server-supplied
 * fields and can leave location out. The getters return fields directly, and the location-based
 * ones fall back to null, empty or "not known" text when location is null.
 */
package com.miritec.android.data.family;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One member of the family as the server describes it (InfoUpdateParser) and the cache keeps it
 * (FamilyDataAdapter). It crosses the service interface and intents as a Parcelable.
 */
public class FamilyMember implements Parcelable {

	/**
	 * Parcelled by ordinal, so the declaration order decides which constant each written number
	 * decodes to.
	 */
	public enum FamilyMemberSex { SEX_UNKNOWN, SEX_MALE, SEX_FEMALE }

	public String uid;
	public String firstName;
	public String lastName;
	public String personalPin;
	public String accountId;
	public String email;
	public boolean isEmailLogin;
	public String phoneNumber;
	/**
	 * A member built from names alone starts as admin with the device enabled and, below, status
	 * 2.
	 */
	public boolean isAdmin = true;
	public boolean deviceEnabled = true;
	/** 0 safe, 1 help, 2 unknown. */
	public int status = 2;
	public long statusUpdatedTime;
	public long locationUpdatedTime;
	public MapLocation location;
	/** 0 none, 1 android, 2 iphone, 3 instant (carrier), 5 other. */
	public int primaryDevice;
	/** 1 default, 2 by the app, 3 "S". */
	public int odl = 1;
	/** 0 none, 1 active, 2 pending, 3 inactive. */
	public int instantEnabled;
	public String instantPhone;
	public String photoLink;
	/**
	 * The four map layers start switched on.
	 */
	public boolean mapOffenders = true;
	public boolean mapHospitals = true;
	public boolean mapPolice = true;
	public boolean mapFire = true;
	public FamilyMemberSex sex = FamilyMemberSex.SEX_UNKNOWN;
	public String birthday;
	public String emergencyInstructions = "";
	public String homeAddress;
	public String workAddress;
	public String schoolAddress;

	/**
	 * Every list starts empty rather than null, because the Parcel constructor fills these same
	 * objects in place and equals compares them directly.
	 */
	public List<String> emergencyContact_data = new ArrayList<String>();
	public List<String> emergencyContact_channel = new ArrayList<String>();
	public List<String> emergencyContact_type = new ArrayList<String>();
	public List<String> medicalInformation = new ArrayList<String>();
	public List<String> medicalInformation_allergies = new ArrayList<String>();
	public List<String> medicalInformation_medicalConditions = new ArrayList<String>();
	public List<String> medicalInformation_medications = new ArrayList<String>();
	public List<String> doc_header = new ArrayList<String>();
	public List<String> doc_content = new ArrayList<String>();

	public boolean advisorSubscribed;
	public boolean showAdvisors;
	public boolean showCrime;
	public String crimeRange = "a";
	public boolean hasOtherMapOptions;

	public FamilyMember(String firstName, String lastName, String uid, String personalPin) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.uid = uid;
		this.personalPin = personalPin;
	}

	/**
	 * Must read in exactly the order writeToParcel writes; a field added to one side has to go in
	 * the same position on the other, or every later value is misread.
	 */
	public FamilyMember(Parcel in) {
		uid = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		personalPin = in.readString();
		accountId = in.readString();
		email = in.readString();
		phoneNumber = in.readString();
		instantPhone = in.readString();
		photoLink = in.readString();
		birthday = in.readString();
		emergencyInstructions = in.readString();
		homeAddress = in.readString();
		workAddress = in.readString();
		schoolAddress = in.readString();
		crimeRange = in.readString();
		status = in.readInt();
		primaryDevice = in.readInt();
		odl = in.readInt();
		instantEnabled = in.readInt();
		// An ordinal outside 0..2 makes values()[...] throw ArrayIndexOutOfBoundsException.
		sex = FamilyMemberSex.values()[in.readInt()];
		statusUpdatedTime = in.readLong();
		locationUpdatedTime = in.readLong();
		// The length must equal the eleven flags written, since readBooleanArray rejects an array
		// whose length differs from the written one.
		boolean[] flags = new boolean[11];
		in.readBooleanArray(flags);
		isEmailLogin = flags[0];
		isAdmin = flags[1];
		deviceEnabled = flags[2];
		mapOffenders = flags[3];
		mapHospitals = flags[4];
		mapPolice = flags[5];
		mapFire = flags[6];
		advisorSubscribed = flags[7];
		showAdvisors = flags[8];
		showCrime = flags[9];
		hasOtherMapOptions = flags[10];
		// The MapLocation class loader lets the nested parcelable be recreated; a location written
		// as null comes back null.
		location = in.readParcelable(MapLocation.class.getClassLoader());
		// readStringList refills the lists already created by the field initializers.
		for (List<String> list : lists()) {
			in.readStringList(list);
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(personalPin);
		dest.writeString(accountId);
		dest.writeString(email);
		dest.writeString(phoneNumber);
		dest.writeString(instantPhone);
		dest.writeString(photoLink);
		dest.writeString(birthday);
		dest.writeString(emergencyInstructions);
		dest.writeString(homeAddress);
		dest.writeString(workAddress);
		dest.writeString(schoolAddress);
		dest.writeString(crimeRange);
		dest.writeInt(status);
		dest.writeInt(primaryDevice);
		dest.writeInt(odl);
		dest.writeInt(instantEnabled);
		dest.writeInt(sex.ordinal());
		dest.writeLong(statusUpdatedTime);
		dest.writeLong(locationUpdatedTime);
		// Packs the flags in the order the reader unpacks them: index 0 isEmailLogin through index
		// 10 hasOtherMapOptions.
		dest.writeBooleanArray(new boolean[] { isEmailLogin, isAdmin, deviceEnabled, mapOffenders,
				mapHospitals, mapPolice, mapFire, advisorSubscribed, showAdvisors, showCrime,
				hasOtherMapOptions });
		dest.writeParcelable(location, flags);
		for (List<String> list : lists()) {
			dest.writeStringList(list);
		}
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FamilyMember> CREATOR = new Parcelable.Creator<FamilyMember>() {
		public FamilyMember createFromParcel(Parcel in) {
			return new FamilyMember(in);
		}

		public FamilyMember[] newArray(int size) {
			return new FamilyMember[size];
		}
	};

	/**
	 * Gives the nine string lists in the one fixed order shared by parcelling and equals; each
	 * call builds a new array holding the live lists.
	 */
	@SuppressWarnings("unchecked")
	private List<String>[] lists() {
		return new List[] { emergencyContact_data, emergencyContact_channel, emergencyContact_type,
				medicalInformation, medicalInformation_allergies, medicalInformation_medicalConditions,
				medicalInformation_medications, doc_header, doc_content };
	}

	/**
	 * Compares every field the server sends. The location and its time count only when
	 * compareLocation is set: the active member keeps the location found on this device.
	 */
	public boolean equals(FamilyMember other, boolean compareLocation) {
		// accountId, crimeRange and the advisor, crime and other-map-option flags are not
		// compared. Arrays.equals on lists() compares the nine lists pairwise, so both contents
		// and order must match.
		return Utils.equals(uid, other.uid)
				&& Utils.equals(firstName, other.firstName)
				&& Utils.equals(lastName, other.lastName)
				&& Utils.equals(personalPin, other.personalPin)
				&& Utils.equals(email, other.email)
				&& isEmailLogin == other.isEmailLogin
				&& Utils.equals(phoneNumber, other.phoneNumber)
				&& isAdmin == other.isAdmin
				&& deviceEnabled == other.deviceEnabled
				&& status == other.status
				&& statusUpdatedTime == other.statusUpdatedTime
				&& primaryDevice == other.primaryDevice
				&& odl == other.odl
				&& instantEnabled == other.instantEnabled
				&& Utils.equals(instantPhone, other.instantPhone)
				&& Utils.equals(photoLink, other.photoLink)
				&& mapOffenders == other.mapOffenders
				&& mapHospitals == other.mapHospitals
				&& mapPolice == other.mapPolice
				&& mapFire == other.mapFire
				&& sex == other.sex
				&& Utils.equals(birthday, other.birthday)
				&& Utils.equals(emergencyInstructions, other.emergencyInstructions)
				&& Utils.equals(homeAddress, other.homeAddress)
				&& Utils.equals(workAddress, other.workAddress)
				&& Utils.equals(schoolAddress, other.schoolAddress)
				&& Arrays.equals(lists(), other.lists())
				&& (!compareLocation || (locationUpdatedTime == other.locationUpdatedTime
						&& Utils.equals(location, other.location)));
	}

	public String getUserID() {
		return uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * String concatenation turns a null part into the text "null", e.g. first name Ann with a null
	 * last name gives "Ann null".
	 */
	public String getFullName() {
		return firstName + " " + lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getInstantPhone() {
		return instantPhone;
	}

	public int getStatus() {
		return status;
	}

	public int getInstantUpdateStatus() {
		return instantEnabled;
	}

	public int getLocateOnDemandType() {
		return odl;
	}

	public long getLastLocationUpdate() {
		return locationUpdatedTime;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	/** True unless the member's phone runs the app (android or iphone). */
	public boolean hasNoSmartphone() {
		// E.g. primaryDevice 0 (none) or 3 (instant) gives true; 1 or 2 gives false.
		return primaryDevice != 1 && primaryDevice != 2;
	}

	public Location getLocation() {
		// Null while no location has been set.
		return location == null ? null : location.getLocation();
	}

	public String getAddress() {
		// With no location the text comes from Utils.notknown(), whereas getAddress1 and
		// getAddress2 return empty strings.
		return location == null ? Utils.notknown() : location.getAddress();
	}

	public String getAddress1() {
		return location == null ? "" : location.getAddress1();
	}

	public String getAddress2() {
		return location == null ? "" : location.getAddress2();
	}

	public boolean isAddressSpecified() {
		// False both when there is no location and when the location has no address.
		return location != null && location.isAddressSpecified();
	}

	public List<String> getEmergencyContactChannels() {
		return emergencyContact_channel;
	}

	public List<String> getEmergencyContactData() {
		return emergencyContact_data;
	}

	public List<String> getMedicalConditions() {
		return medicalInformation_medicalConditions;
	}

	public List<String> getMedications() {
		return medicalInformation_medications;
	}

	public List<String> getAllergies() {
		return medicalInformation_allergies;
	}

	public String getEmergencyInstructions() {
		return emergencyInstructions;
	}
}
