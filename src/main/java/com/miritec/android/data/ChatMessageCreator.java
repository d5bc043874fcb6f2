/*
 * Rebuilds ChatMessage objects through ChatMessage's Parcel constructor and makes typed arrays for
 * Parcelable unmarshalling.
 */
package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

class ChatMessageCreator implements Parcelable.Creator<ChatMessage> {
	public ChatMessage createFromParcel(Parcel source) {
		return new ChatMessage(source);
	}

	public ChatMessage[] newArray(int size) {
		return new ChatMessage[size];
	}
}
