/*
 * Shows a transparent screen inviting the user to try on-demand location for a family member at
 * the instant-update cost. Close only finishes the screen, while continue finishes it and opens
 * OtherPhoneTrackActivity. Each handler clears its own listener after acting, so a second tap on
 * the same view does nothing.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;

public class TryOnDemandLocation extends BaseFamilyMemberActivity
{
    @SuppressWarnings("unused")
	private static final String LOG_TAG = TryOnDemandLocation.class.getSimpleName();

    public void onCreate(Bundle savedInstanceState)
    {
        /* set view contentview to on_demand_location_try */
        super.onCreate(savedInstanceState, R.layout.on_demand_location_try);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent);

        /* populate the screen */
        String infoFormat = getString(R.string.try_on_demand_location);
        // The try_on_demand_location pattern takes two arguments in order: the member's first
        // name, then the cost from getInstantUpdateCost.
        String info = String.format(infoFormat, getFirstName(), getInstantUpdateCost());
        TextView txtInfo = (TextView)findViewById(R.id.txt_info);
        txtInfo.setText(info);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
                view.setOnClickListener(null);
            }
        });

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Finishing first keeps this screen out of the back stack, so returning from
                // OtherPhoneTrackActivity does not land here.
                finish();

                Intent i = createIntent(OtherPhoneTrackActivity.class);
                startActivity(i);
                view.setOnClickListener(null);
            }
        });
    }
}
