/*
 * Shows an explanation screen whose add button opens AddFamilyActivity as request 104. The
 * screen's result defaults to 106, which the caller gets back if the user leaves without adding.
 * Any other result from AddFamilyActivity is passed up and closes this screen.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AddFamilyActivity;

public class LearnMoreAddMemberActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.add_family_learn_more);

        String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
        if (TextUtils.isEmpty(backTitle))
            setBackTitle("Learn More");

        // Set at creation so a plain back press returns 106. AddMemberFromListActivity treats 106
        // on request 104 as a reason to stay open.
        setResult(106);

        findViewById(R.id.btn_add).setOnClickListener(new LearnMoreAddClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 104:
            {
                // A result of 106 from AddFamilyActivity keeps this screen open, with its own
                // result still 106.
                if (resultCode != 106)
                {
                    this.setResult(resultCode);
                    finish();
                }
                break;
            }
        }

    }

    /** Add goes to the add-member screen, whose result comes back as request 104. */
    static class LearnMoreAddClickListener implements View.OnClickListener
    {
        private final LearnMoreAddMemberActivity activity;

        LearnMoreAddClickListener(LearnMoreAddMemberActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View v)
        {
            activity.startActivityForResult(activity.createIntent(AddFamilyActivity.class), 104);
        }
    }
}
