/*
 * Shows an email form whose recipient is fixed and whose sender label comes from the "email"
 * extra, and hands the typed subject and body to an email app when the title-bar send button is
 * pressed. onCreate must run before sendEmail, because sendEmail reads the subject and body fields
 * that onCreate looks up. Sending goes through a chooser, and when no app can take the message a
 * short toast says so while the form stays open.
 */
package com.miritec.android.ui.premium;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class EmailSupportActivity extends BaseActivity {

    private EditText subjectInput;
    private EditText bodyInput;
    private String userEmail;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b, R.layout.email_form);

        setBackTitle(getResources().getString(R.string.premium_support_email));

        TextView toEmail = (TextView)findViewById(R.id.to_email);
        TextView fromEmail = (TextView)findViewById(R.id.from_email);

        toEmail.setText("premium@company.example");

        // The address is shown only in the from label; sendEmail does not put it into the message.
        userEmail = getIntent().getStringExtra("email");

        fromEmail.setText(userEmail);

        // The send button sits in the title bar.
        Button sendButton = (Button) findViewById(R.id.btn_send);
        subjectInput = (EditText)findViewById(R.id.subject_line);
        bodyInput  = (EditText)findViewById(R.id.email_body);
        // The listener keeps this activity in a field and calls sendEmail on each click.
        sendButton.setOnClickListener(new SendEmailClickListener(this));
    }

    /**
     * Sends the email
     */
    final void sendEmail() {
        // Create an intent which will be handled by email clients
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");	// Only email clients will handle this
        // EXTRA_EMAIL takes an array of recipients, and here it holds just one address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"premium@company.example"});

        // Both fields are read at send time, so the latest edits go out, and empty fields give
        // empty strings rather than null.
        String subject = this.subjectInput.getText().toString();
        String emailBody = this.bodyInput.getText().toString();

        // Add additional information to the intent
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        try {
            // createChooser asks the user to pick an app on every send, even when a default app is
            // set.
            startActivity(Intent.createChooser(emailIntent,
                        getResources().getString(R.string.sending_mail)));
        }
        catch (android.content.ActivityNotFoundException ex) {
            // The chooser is started with the message only if some app can handle it; otherwise
            // this toast appears and nothing else changes.
            Toast.makeText(EmailSupportActivity.this, R.string.no_email_client_installed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    static class SendEmailClickListener implements View.OnClickListener {
        private final EmailSupportActivity activity;

        SendEmailClickListener(EmailSupportActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.sendEmail();
        }
    }

    /**
     * These three lifecycle overrides only call through to BaseActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
