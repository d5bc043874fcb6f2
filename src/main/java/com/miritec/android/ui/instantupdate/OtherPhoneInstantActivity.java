/*
 * Presents a translucent alert saying the family member is being tracked, with two ways out:
 * locating the member now through LocateUserAlert, or opening that member's settings in
 * MemberPreferencesActivity. Each button finishes this alert before starting the next screen, so
 * going back does not return to it.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

public class OtherPhoneInstantActivity extends BaseFamilyMemberActivity {
	
	private static final String LOG_TAG = OtherPhoneInstantActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.other_phone_instant);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		
		Resources res = getResources();

		TextView txtAlerttitle = (TextView)findViewById(R.id.txt_alerttitle);
		// The person_being_tracked string is a format pattern that takes the member's first name.
		String text = String.format(res.getString(R.string.person_being_tracked), getFirstName());
		txtAlerttitle.setText(text);
		
		findViewById(R.id.locate_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
				Intent i = createIntent(LocateUserAlert.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.go_to_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
				Intent i = createIntent(MemberPreferencesActivity.class);
				// MemberPreferencesActivity receives the family member under this extra key, the
				// same key OtherPhoneUnacceptedActivity uses.
				i.putExtra("com.miritec.ui.FAMILY_MEMBER", getFamilyMember());
				startActivity(i);
			}
		});
		
	}

}
