package com.miritec.android.ui.advisor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.ui.BaseActivity2;

/**
 * Confirmation screen shown after an order; both continue and back report success.
 */
public class AdvisorBuySuccessActivity extends BaseActivity2 {
    /** Called on startup. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, LayoutRes.advisor_buy_success_screen);

        // setup top bar
        TextView tb = (TextView)findViewById(IdRes.top_bar_title);
        tb.setVisibility(View.VISIBLE);
        tb.setText(StringRes.advisor_screen_title);
        findViewById(IdRes.logo).setVisibility(View.GONE);
        findViewById(IdRes.comm_bar).setVisibility(View.GONE);
        findViewById(IdRes.up_button).setVisibility(View.GONE);
        findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

        // bind the continue button
        findViewById(IdRes.continue_btn).setOnClickListener(new ContinueClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    };
}
