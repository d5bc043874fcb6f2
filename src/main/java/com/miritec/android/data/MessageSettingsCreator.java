/*
 * Rebuilds MessageSettings objects through MessageSettings' Parcel constructor and makes typed
 * arrays for Parcelable unmarshalling.
 */
package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

class MessageSettingsCreator implements Parcelable.Creator<MessageSettings> {
	public MessageSettings createFromParcel(Parcel source) {
		return new MessageSettings(source);
	}

	public MessageSettings[] newArray(int size) {
		return new MessageSettings[size];
	}
}
