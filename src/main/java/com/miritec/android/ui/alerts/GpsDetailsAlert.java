/*
 * Shows a details alert over a translucent background. Its buy-now button opens
 * GpsCheckoutActivity and then finishes the alert, so going back from checkout skips this alert.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;

public class GpsDetailsAlert extends BaseFamilyMemberActivity {

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.gps_details_alert);
        
        // Hide background
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);
        
        findViewById(R.id.buy_now_btn).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent i = createIntent(GpsCheckoutActivity.class);
                startActivity(i);
                finish();
            }
        });
    }
    
}
