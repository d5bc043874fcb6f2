package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.resources.IdRes;
import com.miritec.android.resources.LayoutRes;
import com.miritec.android.ui.BaseActivity2;

public class LearnMoreAddMemberActivity extends BaseActivity2
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.createWithLayout(savedInstanceState, LayoutRes.add_family_learn_more);

        String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
        if (TextUtils.isEmpty(backTitle))
            setScreenTitle("Learn More");

        // Default result 106 tells the caller this screen closed without an add, so the caller
        // stays open.
        setResult(106);

        findViewById(IdRes.btn_add).setOnClickListener(new LearnMoreAddClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 104:
            {
                // Any result other than 106 from request 104 is passed up to this screen's caller,
                // and this screen closes.
                if (resultCode != 106)
                {
                    this.setResult(resultCode);
                    finish();
                }
                break;
            }
        }

    }
}
