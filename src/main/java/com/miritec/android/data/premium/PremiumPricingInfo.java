package com.miritec.android.data.premium;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PremiumPricingInfo implements Parcelable {	

	public float monthlyPrice = 4.99f;
	public float yearlyPrice = 50.00f;

	private static Integer monthsPerYear = 12;

	public PremiumPricingInfo() {

	}

	/**
	 * Delegates to readFromParcel so both paths share one read order: monthly, then yearly.
	 */
	public PremiumPricingInfo(Parcel source) {
		readFromParcel(source);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * new BigDecimal(float) keeps the exact binary value, so 4.99f gives a long decimal slightly
	 * off 4.99, not exactly 4.99.
	 */
	public BigDecimal getMonthlyPrice() {
		return new BigDecimal(monthlyPrice);
	}

	public void setMonthlyPrice(float monthlyPrice) {
		this.monthlyPrice = monthlyPrice;
	}

	public BigDecimal getYearlyPrice() {
		return new BigDecimal(yearlyPrice);
	}

	public void setYearlyPrice(float yearlyPrice) {
		this.yearlyPrice = yearlyPrice;
	}
	
	
	public void readFromParcel(Parcel source) {
		monthlyPrice = source.readFloat();
		yearlyPrice = source.readFloat();
	}

	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeFloat(monthlyPrice);
		dest.writeFloat(yearlyPrice);
		
	}

	/**
	 * Gets the yearly savings as a percent and a string.
	 * Example: ((12*$2.50) - $25.00)*100/(12*$2.50) = 16.6666%
	 * rounded half up to 17
	 * 
	 * @return the savings percent as a whole number string
	 */
	public String getYearlySavingsPercent()
	{
		// With the defaults: 4.99*12 = 59.88, (59.88-50)*100/59.88 = 16.49..., which rounds half
		// up to "16". The exact float values carry through, and only the final divide rounds to 0
		// places.
		BigDecimal monthsPerYear = new BigDecimal(12);
		BigDecimal hundred = new BigDecimal(100);
		BigDecimal monthly = new BigDecimal(monthlyPrice);
		BigDecimal yearly = new BigDecimal(yearlyPrice);
		
		BigDecimal product = monthly.multiply(monthsPerYear);
		BigDecimal diffMultScale = product.subtract(yearly).multiply(hundred);
		// A monthlyPrice of 0 makes product zero, so this divide throws ArithmeticException. A
		// yearly price above twelve months gives a negative percent.
		BigDecimal ans = diffMultScale.divide(product, 0, RoundingMode.HALF_UP);
		
		return ans.toString();
	}
	
	/**
	 * Used to regenerate object.
	 * Needs all the elements in the same order with a CREATOR static attr
	 */
	public static final Parcelable.Creator CREATOR = new PremiumPricingInfoCreator();
}
