package com.miritec.android.data;

/**
 * Order of GPS devices: quantity, card and shipping address (GpsCheckoutActivity → CheckoutGps).
 */
public class CheckoutGpsInfo {
	/**
	 * All values are kept as typed text, for example qty "2" and card_exp_month "07"; nothing here
	 * checks them.
	 */
	public String qty;
	public String billing_name;
	public String billing_zip;
	public String card_number;
	public String card_exp_month;
	public String card_exp_year;
	public String street;
	public String suite;
	public String city;
	public String state;
	public String zip;
}
