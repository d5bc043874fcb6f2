/*
 * Confirms a completed advisor purchase and reports RESULT_OK to the screen that opened it,
 * whether the user leaves by the continue button or by back.
 */
package com.miritec.android.ui.advisor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class AdvisorBuySuccessActivity extends BaseActivity {
    /** Called on startup. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.advisor_buy_success_screen);

        // setup top bar
        TextView tb = (TextView)findViewById(R.id.top_bar_title);
        tb.setVisibility(View.VISIBLE);
        tb.setText(R.string.advisor_screen_title);
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // bind the continue button
        findViewById(R.id.continue_btn).setOnClickListener(new ContinueClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity and
        // delivers whatever result is set at that moment.
        setResult(RESULT_OK);
        super.onBackPressed();
    };

    /** Continue reports success, as back does. */
    static class ContinueClickListener implements View.OnClickListener {
        private final AdvisorBuySuccessActivity activity;

        ContinueClickListener(AdvisorBuySuccessActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.setResult(RESULT_OK);
            // setResult comes before finish so the opener receives RESULT_OK rather than the
            // default.
            activity.finish();
        }
    }
}
