/*
 * Tells the user that a family member is not tracked and offers two ways to set up tracking. show
 * starts this alert for a result with request code 102 and passes the member's id and first name.
 * The message layout text is used as a format string and filled with that first name. The
 * setup_tracker link finishes the alert and opens SendInviteAlert. The setup_tracking view
 * finishes it and opens AddFamilyActivity with the member attached.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.utils.Metrics;

public class FamilyMemberNotTrackedAlert extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "FamilyMemberNotTrackedAlert";

    /**
     * Convenience method for showing this alert.
     */
    public static void show(Activity parent, FamilyMember fm) {
        Intent i = new Intent();
        i.setClass(parent, FamilyMemberNotTrackedAlert.class);

        i.putExtra("com.miritec.ui.USER_ID", fm.uid);
        i.putExtra("com.miritec.ui.FIRST_NAME", fm.firstName);
        parent.startActivityForResult(i, 102);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("miniprofile-non-tracked");

        // The listener is set again on every resume because its click handler clears it after one
        // use, which stops repeated taps from starting AddFamilyActivity twice.
        findViewById(R.id.setup_tracking).setOnClickListener(new SetupTrackingListener());
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.familymember_nottracked_alert);
        initUI();
    }

    private void initUI() {
        TextView setup_tracker = (TextView) findViewById(R.id.setup_tracker);
        setup_tracker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Setup tracking
                Intent i = createIntent(SendInviteAlert.class);
                startActivity(i);
            }
        });

        // The layout's text is parsed as HTML so that any markup in it is rendered rather than
        // shown as tags.
        setup_tracker.setText(Html.fromHtml(setup_tracker.getText().toString()));

        TextView not_tracked = (TextView) findViewById(R.id.txt_message);
        // For example, a template such as "%s is not tracked" with the first name Ann becomes "Ann
        // is not tracked".
        String s = String.format(not_tracked.getText().toString(), getFirstName());
        not_tracked.setText(s);
    }

    private class SetupTrackingListener implements View.OnClickListener {
        public void onClick(View view) {
            finish();
            // Setup tracking
            Intent i = createIntent(AddFamilyActivity.class);
            i.putExtra("com.miritec.ui.BACK_TITLE", "Setup Tracking");
            i.putExtra("com.miritec.ui.FAMILY_MEMBER", getFamilyMember());
            startActivity(i);

            findViewById(R.id.setup_tracking).setOnClickListener(null);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result for request 102 except 105 passes this activity's own starting intent back
        // with code 107 and closes the alert.
        if (requestCode == 102) {
            if(resultCode != 105) {
                setResult(107, getIntent());
                finish();
            }
        }
    }
}
