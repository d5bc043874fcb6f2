/*
 * Shows a transparent notice naming the family member, with a link that leads to
 * TryOnDemandLocation and a close button. Both handlers finish this screen first and then detach
 * themselves from their view.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class OnDemandLocationSoon extends BaseFamilyMemberActivity
{
    public void onCreate(Bundle savedInstanceState)
    {
        /* set view contentview to on_demand_location_soon */
        super.onCreate(savedInstanceState, R.layout.on_demand_location_soon);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent);

        /* populate the screen */
        TextView txtInfo = (TextView)findViewById(R.id.txt_info);
        String infoFormat = getString(R.string.on_demand_location_soon);
        String info = String.format(infoFormat, getFirstName());
        txtInfo.setText(info);

        TextView txtLink = (TextView)findViewById(R.id.txt_link);
        // The link string resource holds HTML markup, which Html.fromHtml turns into styled text
        // before it is displayed.
        txtLink.setText(Html.fromHtml(getString(R.string.on_demand_location_soon_link)));
        txtLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /* Close this activity start tryonDemandlocation activity */
                finish();
                Intent i = createIntent(TryOnDemandLocation.class);
                startActivity(i);
                // Clearing the listener makes any later tap on the link do nothing while this
                // activity closes, so one click launches at most one TryOnDemandLocation.
                view.setOnClickListener(null);
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
                view.setOnClickListener(null);
            }
        });
    }
}
