package com.miritec.android.ui.premium;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.TitleBarMode;
import com.miritec.android.ui.TopBarController;

import java.text.DecimalFormat;

/**
 * Activity for Updates Left
 */
public class NoUpdatesLeftActivity extends BaseActivity {
    /**
     * Logging tag for this screen.
     */
    protected final String tag = "NoUpdatesLeftActivity";
    private TopBarController topBar;
    private View headerLayout;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.no_updates_left);

        // sets up the top bar
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        topBar = new TopBarController(root);
        topBar.setVisibility(View.GONE);
        topBar.setMode(TitleBarMode.NONE);
        topBar.setTitle(getResources().getString(R.string.no_updates_left_title));
        topBar.refresh();

        // set up the close button
        topBar.setButtonText(getString(R.string.close_caps));
        // Close is wired to the top bar's right button after its text is set.
        topBar.getRightButton().setOnClickListener(new CloseClickListener(this));

        headerLayout = findViewById(R.id.header_layout);

        // set up the try free button
        View buyBtn = findViewById(R.id.try_free);
        buyBtn.setOnClickListener(new TryFreeClickListener(this));
    }

    /**
     * Any activity started from here, whatever its result, ends this screen, so the user returns
     * to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finish whenever a started activity returns
        finish();
    }

    /**
     * Fills the price into the copy text once pricing is available.
     */
    @Override
    public void showPricing() {
        super.showPricing();

        try {
            TextView priceView = (TextView) findViewById(R.id.copy4);
            // The pattern "0.##" drops trailing zeros, so 4.99 shows as "4.99" and 5.00 as "5".
            DecimalFormat formatter = new DecimalFormat("0.##");
            priceView.setText(String.format(getString(R.string.no_updates_left_copy4),
                    formatter.format(this.getPricingService().getMonthlyPrice())));
        } catch (RemoteException e) {
            // If the pricing service call fails, the copy keeps its layout text and only a debug
            // line is logged.
            Logger.debug(this.tag, "Unable to modify the price point text for premium");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Metrics.event("feature-premium-used");
    }
}
