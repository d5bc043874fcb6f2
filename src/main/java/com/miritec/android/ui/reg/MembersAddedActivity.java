/*
 * Lists the names passed in EXTRA_ADDED_NAMES, one per line, or shows a placeholder when none
 * came. On Done it reports RESULT_OK, opens a new main screen and ends the "Login" metrics event.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Metrics;

public class MembersAddedActivity extends BaseActivity {
    public static final String EXTRA_ADDED_NAMES = "com.miritec.ui.ADDED_NAMES";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.reg_members_added);
        String[] addedNames =
            getIntent().getStringArrayExtra(EXTRA_ADDED_NAMES);

        TextView txtMembers = (TextView) findViewById(R.id.txt_members);

        // A missing extra and an empty array show the same text.
        if (addedNames == null || addedNames.length == 0) {
            txtMembers.setText("No members added");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String name : addedNames) {
                sb.append(name).append("\n");
            }
            txtMembers.setText(sb.toString());
        }

        View btn = findViewById(R.id.btn_done);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_OK lets a caller that forwards it, as the screens in this package do,
                // close in turn.
                setResult(RESULT_OK);
                finish();

                // Start a fresh main activity
                Intent intent = new Intent(MembersAddedActivity.this,
                    MainActivity.class);
                startActivity(intent);

                Metrics.endEvent("Login");
            }
        });
    }
}
