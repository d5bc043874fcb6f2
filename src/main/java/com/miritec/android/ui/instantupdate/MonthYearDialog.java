/*
 * Lets the user pick a month and a year from two spinners and hands both back as strings through a
 * MonthYearListener when Done is pressed. The month list comes from a string-array resource and
 * the year list is built from the device calendar, so the choices move forward as the current year
 * changes. The whole view is built in the constructor rather than in onCreate.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.miritec.android.safetymap.R;

import java.util.Calendar;

public class MonthYearDialog extends Dialog {
	
	public interface MonthYearListener {
		void onMonthYearChanged(String month, String year);
	}
	
	private MonthYearListener listener;
	
	public MonthYearDialog(Context context, MonthYearListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.month_year_dialog);
		
		ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(context, R.array.months_array, android.R.layout.simple_spinner_item);
	    monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    final Spinner monthSpin = (Spinner)findViewById(R.id.month_spin);
	    monthSpin.setAdapter(monthAdapter);
	    
	    ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item);
	    yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    Calendar calendar = Calendar.getInstance();
	    // Adds ten consecutive years starting at the current one; if the current year is Y, the
	    // entries run from Y through Y+9.
	    for (int i = calendar.get(Calendar.YEAR); i < calendar.get(Calendar.YEAR) + 10; i++) {
	    	yearAdapter.add(new Integer(i));
	    }
	    final Spinner yearSpin = (Spinner)findViewById(R.id.year_spin);
	    yearSpin.setAdapter(yearAdapter);
	    
	    findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Spinners select their first item by default, so pressing Done without touching
				// them reports the first month and the current year.
				MonthYearDialog.this.listener.onMonthYearChanged(monthSpin.getSelectedItem().toString(), yearSpin.getSelectedItem().toString());
				if (isShowing()) {
					dismiss();
				}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
