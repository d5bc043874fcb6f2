package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.ui.TitleBarMode;
import com.miritec.android.ui.TopBarController;

/**
 * Activity that displays the list of features available with the 247 Live Advisor.
 */
public class AdvisorFeatureListActivity extends Activity {
    /**
     * Screen Name
     */
    protected final String screenName = "AdvisorFeatureListActivity";

    /**
     * Top bar controller.
     */
    private TopBarController topBarController;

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
        setContentView(LayoutRes.advisor_screen_feature_list);
        
        // The top bar controller works on the root content view, so it must run after
        // setContentView.
        View mainContent = ((View) getWindow().getDecorView()
                .findViewById(android.R.id.content));

        // Set up top bar controller
        topBarController = new TopBarController(mainContent);
        topBarController.setButtonVisibility(View.GONE);
        topBarController.setMode(TitleBarMode.NONE);
        
        // set the title
        topBarController.setTitle(getResources().getString(StringRes.advisor_247_live_advisor));
        
        // Enable the top bar
        topBarController.enable();
        
        // Kept in a field but not read by the code shown here.
        headerView = findViewById(IdRes.header_layout);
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
