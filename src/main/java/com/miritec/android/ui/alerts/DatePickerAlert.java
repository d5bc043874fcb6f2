/*
 * Shows a date picker in a translucent activity and reports the chosen year and month to the
 * caller. The result starts as RESULT_CANCELED. OK returns RESULT_FIRST_USER with exp_year and
 * exp_month as strings.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class DatePickerAlert extends BaseActivity {

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.select_date_alert);

        // Hide Background
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);
        // The cancel is set before any button is pressed, so leaving by the back key also reports
        // a cancel.
        setResult(Activity.RESULT_CANCELED);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DatePicker date_picker = (DatePicker) findViewById(R.id.date);
                Intent i = new Intent();
                i.putExtra("exp_year", String.valueOf(date_picker.getYear()));
                // DatePicker months are zero-based, so March is sent as the string 2. Both values
                // are sent as strings, not ints.
                i.putExtra("exp_month", String.valueOf(date_picker.getMonth()));
                setResult(Activity.RESULT_FIRST_USER, i);
                finish();
            }
        });

    }

}
