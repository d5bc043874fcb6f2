package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

/**
 * Activity that displays the list of features available with the 247 Live Advisor.
 */
public class AdvisorFeatureListActivity extends Activity {
    /**
     * Screen Name
     */
    protected final String screenName = "AdvisorFeatureListActivity";

    /** Header layout */
    private View headerView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plain Activity, so the layout is set here rather than by a base class taking a layout
        // id.
        super.onCreate(savedInstanceState);

        // set the content layout
        setContentView(R.layout.advisor_screen_feature_list);
        
        // set the title in the layout's title bar
        ((TextView) findViewById(R.id.txt_backtitle)).setText(getResources().getString(R.string.advisor_247_live_advisor));
        
        // Kept in a field but not read.
        headerView = findViewById(R.id.header_layout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are not acted on; the override only passes through to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
