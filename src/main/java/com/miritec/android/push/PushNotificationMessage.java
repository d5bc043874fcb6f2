/*
 * Holds one push message (header, body, numeric type and user id) that cannot change after
 * construction. It is built from C2DM extras, from JSON text arriving by SMS, or from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order: header, message, type,
 * uid.
 */
package com.miritec.android.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationMessage implements Parcelable{

    /**
     * Returned by getTypeCode for any string it does not recognise; receivers drop messages of
     * this type.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CHECKIN_NOTIFICATION = 1;
    public static final int TYPE_REQUEST_CHECKIN = 2;
    public static final int TYPE_LOCATION_UPDATE = 3;
    public static final int TYPE_USER_LOCATED = 4;
    public static final int TYPE_USER_LOCATE_FAILED = 5;
    public static final int TYPE_MESSAGE = 6;

    private final String header;
    private final String message;
    private final String uid;
    private final int type;

    public PushNotificationMessage(String header, String message, int type, String uid){
        this.header = header;
        this.message = message;
        this.type = type;
        this.uid = uid;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a mismatch would put values into
     * the wrong fields.
     */
    private PushNotificationMessage(Parcel in) {
       this.header = in.readString();
       this.message = in.readString();
       this.type = in.readInt();
       this.uid = in.readString();
    }

    public static PushNotificationMessage parse(String json) throws JSONException {
        return parse(new JSONObject(json));
    }

    /**
     * getString throws JSONException when any of h, m, t or u is missing, so JSON input needs all
     * four, unlike the C2DM path. An unrecognised type gives null rather than an exception.
     */
    public static PushNotificationMessage parse(JSONObject obj) throws JSONException {
        String header = obj.getString("h"); //$NON-NLS-1$
        String message = obj.getString("m"); //$NON-NLS-1$
        String type = obj.getString("t"); //$NON-NLS-1$
        String uid = obj.getString("u"); //$NON-NLS-1$

        int typeId = getTypeCode(type);
        return typeId != TYPE_UNKNOWN ? new PushNotificationMessage(header, message, typeId, uid) : null;
    }

    /**
     * Case-insensitive exact match, e.g. "LU" gives 4 and "lx" gives TYPE_UNKNOWN; a null type
     * also gives TYPE_UNKNOWN, because equalsIgnoreCase(null) is false.
     */
    public static int getTypeCode(String type) {
        if ("r".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_REQUEST_CHECKIN;
        if ("c".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_CHECKIN_NOTIFICATION;
        if ("l".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_LOCATION_UPDATE;
        else if ("lu".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_USER_LOCATED;
        else if ("le".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_USER_LOCATE_FAILED;
        else if ("m".equalsIgnoreCase(type)) //$NON-NLS-1$
            return TYPE_MESSAGE;

        return TYPE_UNKNOWN;
    }

    public String getHeader() {
        return header;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return this.type;
    }
    public String getUid() {
        return this.uid;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the message holds only strings and an int, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.header);
        out.writeString(this.message);
        out.writeInt(this.type);
        out.writeString(this.uid);
    }

    /**
     * Parcelable requires this static CREATOR field so that Android can rebuild messages through
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<PushNotificationMessage> CREATOR
            = new Parcelable.Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            return new PushNotificationMessage(in);
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };

}
