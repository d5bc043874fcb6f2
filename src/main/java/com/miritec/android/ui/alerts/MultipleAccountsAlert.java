/*
 * Shows the multiple-accounts layout over a translucent background with no controls of its own. It
 * logs a metrics event on every resume, including returns from other screens.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class MultipleAccountsAlert extends BaseActivity {

    protected void onResume() {
        super.onResume();
        Metrics.event("multiple-fm-alert");
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.multiple_accounts_alert);
        
        // Hide background
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);
    }
}
