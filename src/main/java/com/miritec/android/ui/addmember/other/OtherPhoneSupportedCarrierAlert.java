/*
 * Shows a translucent notice about supported carriers with a back button that closes it, and logs
 * a metrics event on each resume.
 */
package com.miritec.android.ui.addmember.other;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class OtherPhoneSupportedCarrierAlert extends BaseActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.other_phone_supported_carrier);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("instant-up-supported-carrier");
    }
}
