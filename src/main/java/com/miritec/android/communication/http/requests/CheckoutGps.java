/*
 * Places a paid order for the active family member by posting the member's uid and name together
 * with card, billing and shipping fields from the CheckoutGpsInfo. The request is signed with the
 * service's OAuth parameters, sent without cookies, and its JSON reply decides the outcome. The
 * method returns normally only when the reply's Status string is "200". Otherwise it throws
 * IllegalStateException carrying either the server's Message or the localized server-failure text.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutGps {

	private static final String LOG_TAG = "CheckoutGps";

	/**
	 * fmId is optional: null or an empty string leaves the zoombak_user_id field out of the form
	 * entirely.
	 */
	public static void send(Life360Service context, CheckoutGpsInfo info, String fmId) {

		// Checked first so an unauthorized call fails before any member lookup or network work.
		if (!context.isAuthorized())
			throw new IllegalStateException("Not logged in");

		FamilyMember current = context.getActiveFamilyMember();
		
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");

		String url = "/api/mobile/purchaseZoombak";
		// The uid travels in the query string while every other value goes in the form body.
		url += "?user_id=" + current.uid;
		
		bean.addParam("firstName", current.firstName);
		bean.addParam("lastName", current.lastName);
		
		if (fmId != null && fmId.length() > 0) {
			bean.addParam("zoombak_user_id", fmId);
		}
		
		bean.addParam("qty", info.qty);
		bean.addParam("cc_name", info.billing_name);
		bean.addParam("cc_billing_zip", info.billing_zip);
		bean.addParam("cc_num", info.card_number);
		bean.addParam("cc_expiry_year", info.card_exp_year);
		bean.addParam("cc_expiry_month", info.card_exp_month);
		
		bean.addParam("zoombak_street", info.street);
		bean.addParam("zoombak_suite", info.suite);
		bean.addParam("zoombak_city", info.city);
		bean.addParam("zoombak_state", info.state);
		bean.addParam("zoombak_zip", info.zip);
		
		bean.setUrl(url);
		context.getOAuth().addOAuthParams(bean);
		bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		bean.setCookie(false);

		String result = null;
		try {
			HttpRunner httpRunner = HttpRunner.newInstance(context);
			String rsp = httpRunner.execute(bean);
			JSONObject status = new JSONObject(rsp);
			// Status is compared as a string; a reply lacking Status, or a failure reply lacking
			// Message, raises JSONException and ends up as the generic server-failure message.
			if (status.getString("Status").equals("200")) {
				result = null;
			} else {
				result = status.getString("Message");
			}
		} catch (IOException ioe) {
			throw new IllegalStateException(context.getString(R.string.server_fail));
		} catch (JSONException je) {
			throw new IllegalStateException(context.getString(R.string.server_fail));
		}

		// result holds the server's Message only for a non-200 reply, so null here means the
		// purchase was accepted.
		if (result != null)
			throw new IllegalStateException(result);
	}

}
