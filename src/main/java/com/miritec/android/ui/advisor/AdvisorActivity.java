package com.miritec.android.ui.advisor;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;

/**
 * Advisor screen that swaps between subscribed and unsubscribed layouts once the service
 * connection is ready.
 */
public class AdvisorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen();
    }

    private void setupScreen() {
        setContentView(LayoutRes.advisor_screen_unsubscribed);
        ScrollView sv = (ScrollView) findViewById(IdRes.advisorScrollView);
        final Button connectButton = (Button) findViewById(IdRes.connectToAdvisorButton);
        // Before the service is ready the unsubscribed layout is shown with the unsubscribed
        // listener; onServiceReady may replace it.
        connectButton.setOnClickListener(new ConnectUnsubscribedClickListener(this));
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
    public void onServiceReady() {
        try {
            // The toggle is looked up before setContentView replaces the layout, so it refers to
            // the view from the earlier layout, and may be null if that layout has none.
            final ToggleButton toggleButton = (ToggleButton) findViewById(IdRes.toggleButton);

            // determine if a subscription exists
            if (subscriptionExists()) {
                setContentView(LayoutRes.advisor_screen_subscribed);
            } else {
                // no subscription
                setContentView(LayoutRes.advisor_screen_unsubscribed);
                
                Button connectButton = (Button) findViewById(IdRes.connectToAdvisorButton);
                connectButton.setOnClickListener(new ConnectSubscribedClickListener(this));
            }

            // determine if advisor is enabled.
            if (isAdvisorEnabled()) {
                toggleButton.setChecked(true);
            } else {
                toggleButton.setChecked(false);
            }
        } catch (RemoteException e) {
            Logger.d("AdvisorActivity", "Unable to get active family member");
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
        // The toggle is on only when both the member's advisor flag and the service-wide setting
        // are on.
        if (getService().getActiveFamilyMember().advisorSubscribed && getService().isAdvisorEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
