/*
 * Congratulates the user on adding a member and offers to set up tracking, with both texts
 * formatted from the member's first name. No thanks returns RESULT_OK at once. Set up tracking
 * opens the tracking screen for request 102.
 */
package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class OtherPhoneCongratulationsActivity extends BaseFamilyMemberActivity {
    
    @Override
    protected void onCreate(Bundle icicle) {
        // No default result is set here, so leaving by Back gives the caller Android's
        // RESULT_CANCELED.
        super.onCreate(icicle, R.layout.other_phone_congratulations);
        Resources r = getResources();

        ((TextView) findViewById(R.id.txt_statement)).setText(String.format(
                r.getString(R.string.add_member_added_statement),
                getFirstName()
        ));

        ((TextView) findViewById(R.id.txt_question)).setText(String.format(
                r.getString(R.string.add_member_added_question),
                getFirstName()
        ));
        
        // Closes this screen
        View.OnClickListener backlistener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            
        };

        // Set up buttons to close this screen or to set up tracking
        findViewById(R.id.btn_no_thanks).setOnClickListener(backlistener);
        findViewById(R.id.btn_setup_tracking).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = createIntent(OtherPhoneTrackActivity.class);
                startActivityForResult(i, 102);
            }
            
        });
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK from the tracking screen is passed up and closes this one. Any other
        // result keeps this screen open so the user can choose again.
        if(requestCode == 102 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

}
