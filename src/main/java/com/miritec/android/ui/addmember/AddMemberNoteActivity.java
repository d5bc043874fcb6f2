/*
 * Runs a note screen in the add-member flow with two choices. Not interested returns RESULT_OK.
 * Learn more opens the GPS purchase screen for request 102, and this screen closes with whatever
 * result that screen sends back, unless that result is 105.
 */
package com.miritec.android.ui.addmember;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;

public class AddMemberNoteActivity extends BaseFamilyMemberActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.add_member_note_screen);
        // The caller gets 105 if this screen closes without a button press, such as by Back.
        setResult(105);
        findViewById(R.id.not_interested_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.learn_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = createIntent(GpsBuyActivity.class);
                startActivityForResult(i, 102);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A 105 from the purchase screen leaves this note open for another choice.
        if(requestCode == 102 && resultCode != 105) {
            setResult(resultCode);
            finish();
        }
    }
}
