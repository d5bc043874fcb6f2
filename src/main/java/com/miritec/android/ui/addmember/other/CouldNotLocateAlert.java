/*
 * Tells the user that a member could not be located and offers to close or to try again. On
 * creation it cancels that member's located notification. It then picks one of two message layouts
 * from a boolean extra, fills its texts from string resources formatted with the first name, and
 * puts the message into the scroll view. Close returns RESULT_OK, Try again opens the locate alert
 * and finishes this one, and any other exit returns 105.
 */
package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

/**
 * This class is started when the user tries to locate a user and the location attempt fails.
 * 
 * On launch, the alert is displayed. There are two buttons: "Close" finishes the alert,
 * "Try again" starts a new locate attempt.
 */
public class CouldNotLocateAlert extends BaseFamilyMemberActivity {

    /**
     * This boolean extra picks the app message layout when true and the instant layout when false,
     * and it defaults to true when absent.
     */
    public static final String EXTRA_ODL_APP = "com.miritec.ui.ODL_APP";
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.could_not_locate);
        // This custom result is what the caller gets when the alert closes without the Close
        // button, such as by Back.
        setResult(105);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_message);

        // Cancel the located notification for this user
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the located prefix joined with this member's id, so only this member's
        // notification under that id is removed.
        mgr.cancel(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + getUid(), Life360Service.NOTIFICATION_ID_LOCATED);

        View message = null;
        // check if we should show ODL app version or ODL instant version
        boolean appVersion = getIntent().getBooleanExtra(EXTRA_ODL_APP, true);
        // Both branches fill the same four views, txt_info and three bullets, from their own set
        // of strings, and each format string gets the first name as its only argument.
        if(appVersion) {
            message = getLayoutInflater().inflate(R.layout.could_not_locate_app, null);
            String text = getString(R.string.odl_error_app_text);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_info)).setText(text);
            text = getString(R.string.odl_error_app_bullet1);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet1)).setText(text);
            text = getString(R.string.odl_error_app_bullet2);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet2)).setText(text);
            text = getString(R.string.odl_error_app_bullet3);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet3)).setText(text);
        }
        else {
            message = getLayoutInflater().inflate(R.layout.could_not_locate_instant, null);
            String text = getString(R.string.odl_error_instant_text);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_info)).setText(text);
            text = getString(R.string.odl_error_instant_bullet1);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet1)).setText(text);
            text = getString(R.string.odl_error_instant_bullet2);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet2)).setText(text);
            text = getString(R.string.odl_error_instant_bullet3);
            text = String.format(text, getFirstName());
            ((TextView) message.findViewById(R.id.txt_bullet3)).setText(Html.fromHtml(text));
            message.findViewById(R.id.txt_bullet3).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(CouldNotLocateAlert.this,
                            OtherPhoneSupportedCarrierAlert.class);
                    startActivity(i);
                }

            });
        }
        
        // Set up the close button
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            
        });
        
        // Set up the try button
        findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Try again starts a fresh locate attempt in a new LocateUserAlert and closes this
                // alert so it is not left in the back stack.
                Intent i = createIntent(LocateUserAlert.class);
                startActivity(i);
                finish();
            }
            
        });

        // Clean up any old stuff
        scrollView.removeAllViews();
        // A ScrollView may hold only one direct child, so the earlier removeAllViews must run
        // before the chosen message is added.
        scrollView.addView(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is logged on every resume, so coming back from the carrier alert counts again.
        Metrics.event("instant-up-could-not-locate");
    }

}
