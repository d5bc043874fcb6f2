package com.miritec.android.ui.advisor;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Log;

/**
 * Advisor screen that swaps between subscribed and unsubscribed layouts once the service
 * connection is ready.
 */
public class AdvisorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen();
        bindService();
    }

    private void setupScreen() {
        setContentView(R.layout.advisor_screen_unsubscribed);
        ScrollView sv = (ScrollView) findViewById(R.id.advisorScrollView);
        final Button connectButton = (Button) findViewById(R.id.connectToAdvisorButton);
        // Before the service is ready the unsubscribed layout is shown with the order
        // listener; onServiceConnected may replace it.
        connectButton.setOnClickListener(new OrderAdvisorClickListener(this));
        sv.scrollTo(0, 0);
    }
    
    @Override
    protected void onStart() {
        super.onStart();   
        Metrics.event("advisor-activity", new Object[0]);
    }
    
    /**
     * Handle activity results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // any result other than 106 for request 104 takes us back to the
        // non-subscribed UI
        if (requestCode == 104
                && resultCode != 106) {
            setResult(resultCode);
            setupScreen();
        }
    }

    /**
     * Shows the subscribed or non-subscribed screen for the active family member.
     */
    @Override
    public void onServiceConnected() {
        try {
            // determine if a subscription exists
            if (subscriptionExists()) {
                setContentView(R.layout.advisor_screen_subscribed);
            } else {
                // no subscription
                setContentView(R.layout.advisor_screen_unsubscribed);
                
                Button connectButton = (Button) findViewById(R.id.connectToAdvisorButton);
                connectButton.setOnClickListener(new ActivateAdvisorClickListener(this));
            }
            final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);

            // determine if advisor is enabled.
            if (isAdvisorEnabled()) {
                toggleButton.setChecked(true);
            } else {
                toggleButton.setChecked(false);
            }
        } catch (RemoteException e) {
            Log.d("AdvisorActivity", "Unable to get active family member");
        }
    }

    // determine if the user has a subscription.
    private boolean subscriptionExists() throws RemoteException {
        if(getService().getActiveFamilyMember().advisorSubscribed)
            return true;
        else
            return false;
    }
    
    // determine if the advisor is enabled
    private boolean isAdvisorEnabled() throws RemoteException {
        // The toggle is on only when the server's data marks the member's advisor as subscribed.
        if (getService().getActiveFamilyMember().advisorSubscribed) {
            return true;
        } else {
            return false;
        }
    }

    /** Before the service is known, connecting starts at the advisor order. */
    static class OrderAdvisorClickListener implements View.OnClickListener {
        private final AdvisorActivity activity;

        OrderAdvisorClickListener(AdvisorActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.startActivityForResult(new Intent(activity, AdvisorBuyActivity.class), 104);
        }
    }

    /** Once the service has answered, connecting offers the ways to activate the advisor. */
    static class ActivateAdvisorClickListener implements View.OnClickListener {
        private final AdvisorActivity activity;

        ActivateAdvisorClickListener(AdvisorActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.startActivityForResult(new Intent(activity, AdvisorActivationActivity.class), 104);
        }
    }
}
