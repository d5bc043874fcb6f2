/*
 * Rebuilds PremiumPricingInfo objects from a Parcel through that class's Parcel constructor and
 * allocates typed arrays for unparcelling.
 */
package com.miritec.android.data.premium;

import android.os.Parcel;
import android.os.Parcelable;

class PremiumPricingInfoCreator implements Parcelable.Creator<PremiumPricingInfo> {
	public PremiumPricingInfo createFromParcel(Parcel source) {
		return new PremiumPricingInfo(source);
	}

	public PremiumPricingInfo[] newArray(int size) {
		return new PremiumPricingInfo[size];
	}
}
