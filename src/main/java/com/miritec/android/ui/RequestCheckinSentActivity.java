/*
 * A check-in confirmation screen that only shows its layout; BaseActivity's onCreate(icicle,
 * resId) also binds the service.
 */
package com.miritec.android.ui;

import android.os.Bundle;

import com.miritec.android.safetymap.R;

public class RequestCheckinSentActivity extends BaseFamilyMemberActivity {

	@Override
	protected void onCreate(Bundle icicle) {		
		super.onCreate(icicle, R.layout.request_checkin_sent);
		
		
	}

}
