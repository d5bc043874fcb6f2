/*
 * Confirmation screen shown after an invite is sent. EXTRA_SHOW_INSTRUCTIONS chooses between an
 * instructions panel and a plain panel, and each panel's layout text serves as a format pattern
 * filled from the intent's name and admin email extras. Both buttons finish with RESULT_OK; "add"
 * also opens AddFamilyActivity.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class InviteSentActivity extends BaseFamilyMemberActivity {

    public static final String EXTRA_ADMIN_EMAIL = "com.miritec.ui.ADMIN_EMAIL";
    public static final String EXTRA_SHOW_INSTRUCTIONS = "com.miritec.ui.SHOW_INSTRUCTIONS";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.add_family_invite_sent);
        setBackTitle("Member Added");
        setTitle(R.string.add_family_droid_email);

        final TextView txtLink = (TextView) findViewById(R.id.txt_link_gomap);
        txtLink.setText(Html.fromHtml(getString(R.string.add_family_done_goto_map)));

        // The extra defaults to false, so an intent without it shows the plain panel.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_INSTRUCTIONS, false)) {
            findViewById(R.id.panel_instructions).setVisibility(View.VISIBLE);

            TextView text = (TextView) findViewById(R.id.txt_title2);
            // The layout text is the format pattern; a missing first-name extra is formatted as
            // the text "null".
            text.setText(String.format(text.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));

            text = (TextView) findViewById(R.id.txt_bullet1);
            text.setText(Html.fromHtml(String.format(text.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"))));

            text = (TextView) findViewById(R.id.txt_bullet2);
            // The admin email fills this bullet, and Html.fromHtml renders any markup in the
            // pattern.
            text.setText(Html.fromHtml(String.format(text.getText().toString(), getIntent().getStringExtra(EXTRA_ADMIN_EMAIL))));
        } else {
            findViewById(R.id.panel_plain).setVisibility(View.VISIBLE);

            TextView text = (TextView) findViewById(R.id.txt_title1);
            text.setText(String.format(text.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are attached on every resume because each click handler removes its own
        // listener after use.
        findViewById(R.id.txt_link_gomap).setOnClickListener(new ExitListener());
        findViewById(R.id.btn_add).setOnClickListener(new AddAnotherListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from a launched screen closes this one too and passes OK upward; any
        // other result leaves it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class ExitListener implements View.OnClickListener {

        public void onClick(View v) {
            InviteSentActivity.this.setResult(RESULT_OK);
            InviteSentActivity.this.finish();

            // With the listener removed, further taps do nothing until the next onResume.
            findViewById(R.id.txt_link_gomap).setOnClickListener(null);
        }
    }

    private class AddAnotherListener implements View.OnClickListener {

        public void onClick(View v) {
            InviteSentActivity.this.setResult(RESULT_OK);
            InviteSentActivity.this.finish();

            // The application context only supplies the package for the component; startActivity
            // is still called on this activity.
            Intent i = new Intent(getApplicationContext(), AddFamilyActivity.class);
            startActivity(i);

            findViewById(R.id.btn_add).setOnClickListener(null);
        }
    }
}
