/*
 * Tells the user no updates are left and offers a free trial that opens premium checkout, while
 * the close button simply finishes. The monthly price in the copy text is filled in only once the
 * service connects, because it comes from getPremium. Any result from the checkout that this
 * screen starts also finishes this screen, so the user returns past it. Each start of the screen
 * logs a metrics event.
 */
package com.miritec.android.ui.premium;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Log;
import com.miritec.android.ui.BaseActivity;

import java.text.DecimalFormat;

/**
 * Activity for Updates Left
 */
public class NoUpdatesLeftActivity extends BaseActivity {
    /**
     * Tag used for this screen's debug log messages.
     */
    protected final String tag = "NoUpdatesLeftActivity";
    private View headerLayout;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b, R.layout.no_updates_left);

        // sets up the title bar
        setBackTitle(getResources().getString(R.string.no_updates_left_title));

        // set up the close button in the title bar
        Button closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setText(getString(R.string.close_caps));
        closeButton.setOnClickListener(new CloseClickListener(this));

        headerLayout = findViewById(R.id.header_layout);

        // set up the try free button
        View buyBtn = findViewById(R.id.try_free);
        // The try-free button starts checkout for a result, and that result is what later closes
        // this screen.
        buyBtn.setOnClickListener(new TryFreeClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code and result code ends here, including a cancelled checkout, so this
        // screen is never shown again after checkout returns.
        super.onActivityResult(requestCode, resultCode, data);

        // Finish whenever a started activity returns
        finish();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        try {
            TextView priceView = (TextView) findViewById(R.id.copy4);
            // The pattern "0.##" drops trailing zeros, so a price of 4.99 shows as "4.99", 4.50 as
            // "4.5" and 5.00 as "5".
            DecimalFormat formatter = new DecimalFormat("0.##");
            // The formatted price fills the placeholder in the no_updates_left_copy4 string.
            priceView.setText(String.format(getString(R.string.no_updates_left_copy4),
                    formatter.format(this.getPremium().getMonthlyPrice())));
        } catch (RemoteException e) {
            // When the call fails, the copy keeps whatever text the layout gave it.
            Log.d(this.tag, "Unable to modify the price point text for premium");
        }
    }

    static class CloseClickListener implements View.OnClickListener {
        private final NoUpdatesLeftActivity activity;

        CloseClickListener(NoUpdatesLeftActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }

    /** The free trial starts at the premium checkout. */
    static class TryFreeClickListener implements View.OnClickListener {
        private final NoUpdatesLeftActivity activity;

        TryFreeClickListener(NoUpdatesLeftActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The request code is 0, but onActivityResult does not check it.
            activity.startActivityForResult(new Intent(activity, PremiumCheckoutActivity.class), 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This fires on every start, including each return from another activity.
        Metrics.event("feature-premium-used");
    }
}
