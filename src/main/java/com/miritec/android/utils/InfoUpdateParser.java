/*
 * Turns family-member JSON from a server response into FamilyMember objects. processFamiliesJSON
 * walks the array and hands each element to processFamilyMember. That method builds the member
 * from its id and name fields and reads its device list. It then runs six helpers in a fixed
 * order, each copying one section of the JSON onto the same FamilyMember. Outside the device list,
 * most reads use getString, so a missing required key throws JSONException and ends the whole
 * parse. Section values that are JSON null read back as the text "null" and are checked as such.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdateParser {
    private static final String LOG_TAG = "InfoUpdateParser";

    /**
     * Returns an empty list for a null or empty array. Each element is read as text and parsed
     * again, so it may be either a JSON object or a string holding one. An empty element, or one
     * with an empty id, adds a null entry to the list.
     */
    public static List<FamilyMember> processFamiliesJSON(JSONArray familyMembers, Context ctx) throws JSONException {
        List<FamilyMember> res = new ArrayList<FamilyMember>();
        
        if (familyMembers != null && familyMembers.length() >= 1) {
            for (int i = 0; i < familyMembers.length(); i++) {
                res.add(processFamilyMember(new JSONObject(familyMembers.getString(i)), ctx));
            }
        }
        
        return res;
    }
    
    /**
     * Returns null for a null or empty object and for an empty id. Otherwise the helpers below all
     * work on the same member, and a JSONException from any of them propagates to the caller.
     */
    public static FamilyMember processFamilyMember(JSONObject oneMember, Context ctx) throws JSONException {
        FamilyMember fm = null;
        
        if (oneMember != null && oneMember.length() != 0) {
            String uid = oneMember.getString("id");  // Unique id of the member.
            if (uid != null && uid.length() != 0) {
                
                String fname = oneMember.getString("firstName");
                String lname = oneMember.getString("lastName");
                String personalPin = oneMember.getString("personalPin");
                fm = new FamilyMember(fname, lname, uid, personalPin);
                
                fm.firstName = oneMember.getString("firstName");
                fm.lastName = oneMember.getString("lastName");
                // These defaults hold unless a device entry below overrides them. isAdmin and
                // deviceEnabled default to true when absent.
                fm.instantEnabled = 0;
                fm.primaryDevice = 0;
                fm.isAdmin = oneMember.optBoolean("isAdmin", true);
                fm.deviceEnabled = oneMember.optBoolean("deviceEnabled", true);
                
                // Each device overwrites primaryDevice and odl, so with several devices the last
                // entry decides. A malformed entry is logged and stops the loop, keeping whatever
                // earlier entries set, and the member is still returned.
                if (oneMember.has("Devices")) {
                    try {
                        JSONArray devices = oneMember.getJSONArray("Devices");

                        //Read Devices array and load FamilyMember with the correct type of device and settings
                        for (int i=0; i < devices.length(); i++) {
                            JSONObject device = devices.getJSONObject(i);
                            
                            String type = device.getString("type");
                            
                            if ("instant".equalsIgnoreCase(type)) {
                                //we know which phone is setup for instant
                                String status = device.getString("status");
                                if (status.length() == 1) {
                                    switch (status.charAt(0)) {
                                        case 'A':
                                            fm.instantEnabled = 1;
                                            break;
                                        case 'I':
                                            fm.instantEnabled = 3;
                                            break;
                                        case 'P':
                                            fm.instantEnabled = 2;
                                            break;
                                        default:
                                            fm.instantEnabled = 0;
                                            break;
                                    }
                                }
                                
                                // The token is stored as the instant phone. A missing token key
                                // throws and ends the device loop.
                                fm.instantPhone = device.getString("token");
                                fm.primaryDevice = 3;
                            } else if ("android".equalsIgnoreCase(type) || "c2dm".equalsIgnoreCase(type)) {
                                fm.primaryDevice = 1;
                            } else if ("iphone".equalsIgnoreCase(type)) {
                                fm.primaryDevice = 2;
                            } else {
                                fm.primaryDevice = 5;
                            }
                            
                            // The odl letter is compared case-insensitively: A or Z gives 2, S
                            // gives 3 and any other value gives 1.
                            String odlType = device.getString("odl");
                            if (odlType.equalsIgnoreCase("A") || odlType.equalsIgnoreCase("Z")) {
                                fm.odl = 2;
                            } else if (odlType.equalsIgnoreCase("S")) {
                                fm.odl = 3;
                            } else {
                                fm.odl = 1;
                            }
                            
                        }
                    } catch (JSONException ex) {
                        Log.e(LOG_TAG, "Problem with Devices entry in family member info", ex);
                    }
                }
                
                // These helpers read required keys with getString. The member only parses when the
                // response carries sex, birthday, PersonalMessage, MedicalInfo, LocationInfo,
                // AddressInfo, CommunicationInfo and PhysicianInfo.
                processCommonInfo(oneMember, fm, ctx);      

                processMedicalInfo(oneMember, fm);

                processLocationInfo(oneMember, fm);

                processAddressInfo(oneMember, fm);

                processEmergencyInfo(oneMember, fm);

                processPhysicianInfo(oneMember, fm);
                
            
            }
        }

        return fm;
        
    }
    
    /**
     * Fills sex, birthday, status, email and photo link, and always returns 1. Sex values other
     * than M or F leave the existing field unchanged. Status values other than S (stored as 0) or
     * H (stored as 1) do the same.
     */
    private static int processCommonInfo(JSONObject member, FamilyMember mem, Context ctx) throws JSONException {
        int ret = 1;
        if (member != null) {
        	if (member.getString("sex").equals("M")) {
        		mem.sex = FamilyMember.FamilyMemberSex.SEX_MALE;
        	} else if (member.getString("sex").equals("F")) {
        		mem.sex = FamilyMember.FamilyMemberSex.SEX_FEMALE;
        	}
            mem.birthday = member.getString("birthday");
            // A JSON null birthday arrives as the text "null" and is stored as null.
            if (mem.birthday.equals("null")) {
            	mem.birthday = null;
            }
            
            String status = member.optString("status");
            if ("S".equals(status)) {
                mem.status = 0;
            } else if ("H".equals(status)) {
                mem.status = 1;
            }
            
            mem.email = member.optString("email");
            if ("null".equalsIgnoreCase(mem.email)) {
                mem.email = null;
            }

            // When the top-level email is missing or null, the address is taken from the
            // CommunicationInfo list instead, and the last entry whose channel is Email wins.
            // isEmailLogin is true only when the top-level email was present.
            if (TextUtils.isEmpty(mem.email)) {
                
                //if email not returned by this call, read it from the CommunicationInfo array
                String comm = member.optString("CommunicationInfo");
                // For an array, optString gives its JSON text, which starts with a bracket. A null
                // or missing value gives text that does not, so no parsing is attempted.
                JSONArray commInfo = comm.startsWith("[") ? new JSONArray(comm) : null;
                if (commInfo != null) { 
                    for (int i=0; i < commInfo.length(); i++) {
                        JSONObject object = commInfo.optJSONObject(i);
                        if (object != null && "Email".equalsIgnoreCase(object.optString("channel"))) {
                            mem.email = object.optString("value");
                        }
                    }
                }
                
                mem.isEmailLogin = false;
            } else {
                mem.isEmailLogin = true;
            }
            
            // Photo problems never fail the member. A missing picFileName is logged and ignored,
            // "null" clears the link, and an empty name keeps the old one.
            try {
                String pic = member.getString("picFileName");
                if ("null".equals(pic)) {
                    mem.photoLink = null;
                } else if (!TextUtils.isEmpty(pic)) {
                    mem.photoLink = pic;
                }
            } catch (Exception ex) {
                Log.d("UpdateFamilyInfo", "Photo image", ex);
            }

        }
        return ret;
    }
    
    private static boolean processMedicalInfo(JSONObject member, FamilyMember mem) throws JSONException {

        // PersonalMessage is an array of text pieces joined with no separator, and CRLF line
        // breaks become <br>. For example, ["Call home\r\n", "Allergic"] becomes "Call
        // home<br>Allergic". An empty array keeps the previous instructions, apart from that
        // replacement.
        if (member.getString("PersonalMessage").equals("null")) {
            mem.emergencyInstructions = "";
        }
        else {
            JSONArray msgs = new JSONArray(member.getString("PersonalMessage"));   
            if (msgs.length() > 0)
                mem.emergencyInstructions = "";
            for (int i = 0; i < msgs.length(); ++i) {
                String msg = msgs.getString(i);
                mem.emergencyInstructions = mem.emergencyInstructions.concat(msg);                 
            } 
            mem.emergencyInstructions = mem.emergencyInstructions.replace("\r\n", "<br>");
        }

        // Each entry becomes "label : description" and goes into the list named by its exact
        // category. For example, label Peanuts, description severe, category Allergies gives
        // "Peanuts : severe" in the allergies list. Other categories are dropped, and
        // medicalInformation is emptied but not refilled here. Returns true only when MedicalInfo
        // is not null.
        if (!member.getString("MedicalInfo").equals("null")) {
            JSONArray medicalinfos = new JSONArray(member.getString("MedicalInfo"));   
            if (medicalinfos != null) {
                mem.medicalInformation.clear();
                mem.medicalInformation_allergies.clear();
                mem.medicalInformation_medicalConditions.clear();
                mem.medicalInformation_medications.clear();
                for (int l = 0; l < medicalinfos.length(); l++){
                        String temp = medicalinfos.getJSONObject(l).getString("label") + " : " + medicalinfos.getJSONObject(l).getString("description");
                        if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("Allergies") == 0) {
                            mem.medicalInformation_allergies.add(temp);                    
                        }
                        if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("Medications") == 0) {
                            mem.medicalInformation_medications.add(temp);
                        }
                        if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("MedicalConditions") == 0) {
                            mem.medicalInformation_medicalConditions.add(temp); 
                        }
                }
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean processLocationInfo(JSONObject member, FamilyMember mem) throws JSONException {

        // st is in seconds and is stored in milliseconds, so 1500 becomes 1500000, and a missing
        // st gives -1000. It is set even when LocationInfo is null.
        mem.statusUpdatedTime = member.optLong("st", -1) * 1000;
        // A null LocationInfo returns false and keeps the previous location. Otherwise only the
        // first entry is used, and an empty array throws JSONException.
        if (member.getString("LocationInfo").equals("null")) {
            return false;
        } else {
            JSONArray locInfos = new JSONArray(member.getString("LocationInfo"));
            JSONObject locInfo = locInfos.getJSONObject(0);

            double lat = locInfo.getDouble("lat");
            double lon = locInfo.getDouble("lon");
            double acc = locInfo.getDouble("accuracy");
            // The Location is built from lat, lon and accuracy under the passive provider name,
            // then wrapped in a MapLocation. lt is converted from seconds in the same way as st.
            Location loc = new Location("passive");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            loc.setAccuracy((float) acc);

            MapLocation newLoc = new MapLocation(loc);
            mem.locationUpdatedTime = locInfo.optLong("lt", -1) * 1000;

            String address1 = "";
            String address2 = "";
            // Null or missing address lines become empty strings before being set on the location.
            if (!locInfo.isNull("address1")) {
                address1 = locInfo.getString("address1");
            }
            if (!locInfo.isNull("address2")) {
                address2 = locInfo.getString("address2");
            }
            newLoc.setAddress(address1, address2);

            mem.location = newLoc;
            
            return true;
        }
    }

    private static void processAddressInfo(JSONObject member, FamilyMember mem) throws JSONException {        
        // Home, Work and School entries, matched exactly, are flattened to street, city, state and
        // zip joined by single spaces. Other types are ignored, and a later entry of the same type
        // overwrites an earlier one. A null AddressInfo leaves all three addresses unchanged.
        if (!member.getString("AddressInfo").equals("null")) {
            JSONArray addresses = new JSONArray(member.getString("AddressInfo"));
            for (int j = 0; j < addresses.length(); ++j) {
                JSONObject addr = new JSONObject((addresses.getString(j)));
                if (addr.getString("type").equals("Home"))
                    mem.homeAddress = addr.getString("street") + " " + addr.getString("city") + " " + addr.getString("state") + " " + addr.getString("zip");
                else if (addr.getString("type").equals("Work"))
                    mem.workAddress = addr.getString("street") + " " + addr.getString("city") + " " + addr.getString("state") + " " + addr.getString("zip");
                else if (addr.getString("type").equals("School"))
                    mem.schoolAddress = addr.getString("street") + " " + addr.getString("city") + " " + addr.getString("state") + " " + addr.getString("zip");
            }
        }
    }
    
    private static boolean processEmergencyInfo(JSONObject member, FamilyMember mem) throws JSONException {
        // The three emergencyContact lists are cleared and then appended in step, so index k in
        // each refers to the same entry. phoneNumber takes the value of the last voice entry,
        // matched case-insensitively, and keeps its old value if there is none. A null
        // CommunicationInfo returns false and leaves the lists as they were.
        if (member.getString("CommunicationInfo").equals("null")) {
            return false;
        } else {
            JSONArray comms = new JSONArray(member.getString("CommunicationInfo"));
            mem.emergencyContact_data.clear();
            mem.emergencyContact_channel.clear();
            mem.emergencyContact_type.clear();
            for (int k = 0; k < comms.length(); ++k) {
                
                JSONObject comm = new JSONObject(comms.getString(k));
                if (comm.getString("channel").equalsIgnoreCase("voice")) {
                    mem.phoneNumber = comm.getString("value");
                }

                mem.emergencyContact_data.add(comm.getString("value"));
                mem.emergencyContact_channel.add(comm.getString("channel"));
                mem.emergencyContact_type.add(comm.getString("type"));
            }
            return true;
        }
    }
    
    private static void processPhysicianInfo(JSONObject member, FamilyMember mem) throws JSONException {
        // doc_header and doc_content are filled in step, one pair per physician. The header puts
        // the last name first and adds the suffix after a comma, so firstName A, lastName B,
        // suffix MD gives "B A, MD". Every key read here must be present, even if empty, or the
        // JSONException ends the whole parse.
        if (!member.getString("PhysicianInfo").equals("null")) {
            JSONArray docs = new JSONArray(member.getString("PhysicianInfo"));
            if (docs != null) {                     
                mem.doc_content.clear();
                mem.doc_header.clear();
                for (int d = 0; d < docs.length(); d++){
                    JSONObject doc =  new JSONObject(docs.getString(d));
                    String d_fname = "", d_lname = "", d_degree = "";
                    if (!doc.getString("firstName").equals(""))
                        d_fname = doc.getString("firstName");
                    if (!doc.getString("lastName").equals(""))
                        d_lname = doc.getString("lastName");
                    if (!doc.getString("suffix").equals(""))
                        d_degree = doc.getString("suffix");
                    
                    String doc_name = String.format("%s %s", d_lname, d_fname);
                    if (d_degree.length() > 0) doc_name = String.format("%s, %s", doc_name, d_degree);
                    mem.doc_header.add(doc_name);
                    
                    // The body is an HTML fragment with one "<b>Label:</b> value<br>" line per
                    // non-empty field, in a fixed order from hospital affiliation to zip. A
                    // physician with none of these fields gets an empty string.
                    String doc_info = "";
                    if (!doc.getString("hospitalAffiliation").equals("")) {
                        doc_info = String.format("<b>Hospital Affiliation:</b> %s<br>", doc.getString("hospitalAffiliation"));
                    }
                    if (!doc.getString("speciality").equals("")) {
                        doc_info = String.format("%s<b>Speciality:</b> %s<br>", doc_info, doc.getString("speciality"));
                    }
                    if (!doc.getString("email1").equals("")) {
                        doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, doc.getString("email1"));
                    }
                    if (!doc.getString("email2").equals("")) {
                        doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, doc.getString("email2"));
                    }
                    if (!doc.getString("phoneNumber1").equals("")) {
                        doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, doc.getString("phoneNumber1"));
                    }
                    if (!doc.getString("phoneNumber2").equals("")) {
                        doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, doc.getString("phoneNumber2"));
                    }
                    if (!doc.getString("street").equals("")) {
                        doc_info = String.format("%s<b>Street:</b> %s<br>", doc_info, doc.getString("street"));
                    }
                    if (!doc.getString("suite").equals("")) {
                        doc_info = String.format("%s<b>Suite:</b> %s<br>", doc_info, doc.getString("suite"));
                    }
                    if (!doc.getString("city").equals("")) {
                        doc_info = String.format("%s<b>City:</b> %s<br>", doc_info, doc.getString("city"));
                    }
                    if (!doc.getString("state").equals("")) {
                        doc_info = String.format("%s<b>State:</b> %s<br>", doc_info, doc.getString("state"));
                    }
                    if (!doc.getString("zip").equals("")) {
                        doc_info = String.format("%s<b>Zip:</b> %s<br>", doc_info, doc.getString("zip"));
                    }
                    mem.doc_content.add(doc_info);
                }
            }
        }
    }
    
}
