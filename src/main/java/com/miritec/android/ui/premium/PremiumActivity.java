/*
 * Main screen for subscribed premium users, with four actions: report a stolen phone through the
 * email form, send feedback by email, open the support contact page, and open the live advisor.
 * The user's address comes from the "email" extra and is passed on only to the stolen-phone form.
 * The back-title label gets the premium title but is hidden. Each start of the screen logs a
 * metrics event.
 */
package com.miritec.android.ui.premium;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Metrics;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.advisor.AdvisorActivity;
import com.miritec.android.ui.help.ContactSupportActivity;

/**
 * This is the main screen of the premium product.
 */
public class PremiumActivity extends BaseActivity {

    SubscriptionHelper subscriptionHelper;
    /**
     * onCreate replaces the empty default with the extra, which is null when the intent has none,
     * and StolenPhoneClickListener forwards whatever value ends up here.
     */
    String userEmail = "";
    private TextView topBar;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b, R.layout.premium_subscribed);

        // The label is found from the window's content root, and since its text is set after it is
        // hidden, the title stays invisible unless something else shows it.
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        topBar = (TextView) root.findViewById(R.id.txt_backtitle);
        topBar.setVisibility(View.GONE);
        topBar.setText(getResources().getString(R.string.premium_title));

        subscriptionHelper = new SubscriptionHelper(this);

        userEmail = getIntent().getStringExtra("email");

        // Each link gets its own listener object that keeps this activity and calls back into it.
        View stolenPhoneLink = findViewById(R.id.stolen_phone);
        View emailFeedbackLink = findViewById(R.id.email_support);
        View callSupportLink = findViewById(R.id.call_support);
        stolenPhoneLink.setOnClickListener(new StolenPhoneClickListener(this));
        emailFeedbackLink.setOnClickListener(new EmailSupportClickListener(this));
        callSupportLink.setOnClickListener(new CallSupportClickListener(this));

        // Call live advisor for premium
        View callLiveAdvisor = findViewById(R.id.call_live_advisor_btn);
        callLiveAdvisor.setOnClickListener(new CallLiveAdvisorClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start, including returns from the screens these links open.
        Metrics.event("premium");
    }

    static class SubscriptionHelper {
        SubscriptionHelper(PremiumActivity activity) { }
    }

    /** A stolen phone is reported to premium support on the email form, from the user's address. */
    static class StolenPhoneClickListener implements View.OnClickListener {
        private final PremiumActivity activity;

        StolenPhoneClickListener(PremiumActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            Intent intent = new Intent(activity, EmailSupportActivity.class);
            // Handing the address over lets EmailSupportActivity show it as the sender.
            intent.putExtra("email", activity.userEmail);
            activity.startActivity(intent);
        }
    }

    static class EmailSupportClickListener implements View.OnClickListener {
        private final PremiumActivity activity;

        EmailSupportClickListener(PremiumActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Feedback skips the form and goes straight to an email app through sendFeedbackEmail.
            activity.sendFeedbackEmail();
        }
    }

    /** Support's contact page. */
    static class CallSupportClickListener implements View.OnClickListener {
        private final PremiumActivity activity;

        CallSupportClickListener(PremiumActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The support page is opened without a result, so nothing comes back here.
            activity.startActivity(new Intent(activity, ContactSupportActivity.class));
        }
    }

    /** The live advisor's screen. */
    static class CallLiveAdvisorClickListener implements View.OnClickListener {
        private final PremiumActivity activity;

        CallLiveAdvisorClickListener(PremiumActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.startActivity(new Intent(activity, AdvisorActivity.class));
        }
    }

    /**
     * Opens an email chooser with a feedback message to premium support
     */
    final void sendFeedbackEmail() {
        // Works like EmailSupportActivity.sendEmail, but with a fixed subject and an empty body,
        // so no form is needed.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"premium@company.example"});

        String subject = "Feedback";
        // Add additional information to the intent
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The empty body leaves the email app to start with a blank message.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            // A chooser is shown every time, whatever the user's default email app is.
            startActivity(Intent.createChooser(emailIntent,
                getResources().getString(R.string.sending_mail)));
        }
        catch (android.content.ActivityNotFoundException ex) {
            // With no app able to send, only this toast appears and the screen stays as it was.
            Toast.makeText(PremiumActivity.this, R.string.no_email_client_installed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
