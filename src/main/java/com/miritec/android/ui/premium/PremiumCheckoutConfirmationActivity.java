/*
 * Shows a purchase confirmation with a continue button, and both continue and back return
 * RESULT_OK to the caller before closing. The title bar is cut down to its title alone, as on the
 * checkout screen.
 */
package com.miritec.android.ui.premium;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class PremiumCheckoutConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b, R.layout.premium_checkout_confirmation_screen);

        TextView titleLabel = (TextView)findViewById(R.id.top_bar_title);
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(R.string.premium_checkout_confirmation_title);

        // hide the communicator logo and bar
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);

        // hide the up button
        findViewById(R.id.up_button).setVisibility(View.GONE);

        //hide the check mark
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // set up the continue button
        findViewById(R.id.continue_btn).setOnClickListener(
                new ContinueClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        this.setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /** Continue reports the purchase done, as back does. */
    static class ContinueClickListener implements View.OnClickListener {
        private final PremiumCheckoutConfirmationActivity activity;

        ContinueClickListener(PremiumCheckoutConfirmationActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Setting RESULT_OK before finish means the caller sees the same result as when back
            // is pressed.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
