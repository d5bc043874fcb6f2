/*
 * Holds one chat message on top of the location data inherited from MapLocation, and passes it
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel handle the
 * superclass's data first and then the eight message fields in one fixed order, so both must
 * change together. Receiver ids are kept as a single JSON array string built by setReceiverIds.
 */
package com.miritec.android.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChatMessage extends MapLocation {

	public String messageId;
	public String senderUserId;
	public String receiverIds;
	public int type = 0;
	public String message;
	public long timestamp;
	public int flag;
	public String source = "mobile device";
	
	public ChatMessage() {		
	}
	
	public ChatMessage(Location loc) {
		super(loc);
	}
	
	/**
	 * The parameter shadows the source field, which is why the last read assigns through this.
	 */
	public ChatMessage(Parcel source) {
        super(source);
		messageId = source.readString();
		senderUserId = source.readString();
		receiverIds = source.readString();		
		type = source.readInt();
		message = source.readString();
		timestamp = source.readLong();
		flag = source.readInt();
		this.source = source.readString();
    }

	public int describeContents() {
		return 0;
	}
	
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeString(messageId);
    	dest.writeString(senderUserId);
    	dest.writeString(receiverIds);
    	dest.writeInt(type);
    	dest.writeString(message);
    	dest.writeLong(timestamp);
    	dest.writeInt(flag);
    	dest.writeString(source);
    }
	
	public static final Parcelable.Creator CREATOR = new ChatMessageCreator();

	/**
	 * A null or empty list yields an empty string; otherwise, for example, the ids a and b become
	 * the text ["a","b"].
	 */
	public void setReceiverIds(ArrayList<String> ids) {
	       if (ids != null && ids.size() > 0) {
	            receiverIds = new JSONArray(ids).toString();
	        } else {
	        	receiverIds = "";
	        }
		 
	}
	
	public void setLocation(Location loc) {
	   this.loc = loc;	   
	}	
	
	@Override
	public String toString() {
		return "ChatMessage [message=" + message + ", receiverIds="
				+ receiverIds + ", senderUserId=" + senderUserId
				+ ", messageId=" + messageId + ", timestamp="
				+ timestamp + ", flag=" + flag + ", type=" + type + ", source="+source+", loc="+loc+"]";
	}
		
}
