/*
 * Collects card and shipping details for a GPS device order and sends them off the main thread
 * through CheckoutTask. The state spinner fills the state field with a two-letter code looked up
 * in states_map. The expiry arrives either from DatePickerAlert via onActivityResult or from
 * MonthYearDialog, and both store exp_month and exp_year. Continue runs the task only while it is
 * still pending, and onPostExecute swaps in a new task. On success the success screen starts under
 * request 102, and a non-105 result from it is passed back before this screen finishes.
 */
package com.miritec.android.ui.gpscheckout;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.instantupdate.MonthYearDialog;
import com.miritec.android.utils.Log;

import java.util.HashMap;

public class GpsCheckoutActivity extends BaseFamilyMemberActivity
{
	private static final String LOG_TAG = "GpsCheckoutActivity";
	/**
	 * An AsyncTask instance can run only once, so this field is replaced with a new instance after
	 * each run finishes.
	 */
	private CheckoutTask checkoutTask;
	/**
	 * Id passed to showDialog; onCreateDialog builds a MonthYearDialog for it.
	 */
	private static final int DATE_DIALOG = 10;

    /**
     * Request code for the DatePickerAlert launch, matched in onActivityResult.
     */
    final int EXPIRE_DATE = 1;

    /**
     * Expiry parts sent with the order; both stay empty, and are sent empty, until a date is
     * picked.
     */
    String exp_year = "";
    String exp_month = "";

    Spinner state_spinner = null;

    EditText state_edit = null;
    EditText date_edit = null;
    EditText qty_edit = null;
    EditText name_edit = null;
    EditText card_number_edit = null;
    EditText expire_edit = null;
    EditText zip_edit = null;
    EditText address1_edit = null;
    EditText address2_edit = null;
    EditText city_edit = null;
    EditText ship_zip_edit = null;

    /**
     * Maps the full state names shown by the spinner to the two-letter codes put in state_edit.
     */
    private HashMap<String, String> states_map = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.gps_checkout_screen);
		
		checkoutTask = new CheckoutTask();

		// 105: not purchased
		setResult(105);

        // Must run before the spinner listener fires, because that listener reads states_map.
        initStatesMap();

        state_spinner = (Spinner)findViewById(R.id.state_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        state_spinner.setAdapter(adapter);
        state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Turns the chosen name into its code, e.g. "Texas" becomes "TX"; a name with no
                // entry in states_map gives null.
                state_edit.setText(states_map.get(state_spinner.getSelectedItem().toString()));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                state_edit.setText("");
            }
        });

        state_edit = (EditText)findViewById(R.id.state);
        state_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View arg0, boolean arg1) {
                // Acts only on gaining focus; the click listener set here handles taps that come
                // once the field already has focus.
                if(arg1)
                {
                    state_edit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            state_spinner.performClick();
                        }
                    });

                    state_spinner.performClick();
                }
            }
        });

        date_edit = (EditText)findViewById(R.id.expire);
        date_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View arg0, boolean arg1) {
                // Same pattern as the state field: the first tap, which only moves focus, still
                // opens the picker.
                if(arg1)
                {
                    date_edit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent i = new Intent();
                            i.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
                            startActivityForResult(i, EXPIRE_DATE);
                        }
                    });

                    Intent i = new Intent();
                    i.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
                    startActivityForResult(i, EXPIRE_DATE);
                }
            }
        });

        qty_edit = (EditText)findViewById(R.id.qty);
        name_edit = (EditText)findViewById(R.id.cc_name);
        card_number_edit = (EditText)findViewById(R.id.card_number);
        zip_edit = (EditText)findViewById(R.id.zip);
        address1_edit = (EditText)findViewById(R.id.address1);
        address2_edit = (EditText)findViewById(R.id.address2);
        city_edit = (EditText)findViewById(R.id.city);
        ship_zip_edit = (EditText)findViewById(R.id.ship_zip);

        // Tapping the expiry field opens the month/year dialog through showDialog.
        findViewById(R.id.expire).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(DATE_DIALOG);
            }
        });
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The PENDING check blocks double submission: a task already running or finished
				// is skipped until onPostExecute installs a new one.
				if (checkoutTask.getStatus() == AsyncTask.Status.PENDING)
				{
					// The argument order must match the indexes read in doInBackground, from 0
					// (name) to 10 (shipping zip).
					checkoutTask.execute(
                                    name_edit.getText().toString(),
                                    zip_edit.getText().toString(),
                                    exp_month,
                                    exp_year,
                                    card_number_edit.getText().toString(),
                                    city_edit.getText().toString(),
                                    qty_edit.getText().toString(),
                                    state_edit.getText().toString(),
                                    address1_edit.getText().toString(),
                                    address2_edit.getText().toString(),
                                    ship_zip_edit.getText().toString()
                        );
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

        switch (request) {
            case EXPIRE_DATE:
                // Only result code 1 counts as a picked date; any other result leaves the stored
                // expiry unchanged.
                if (result == 1) {
                    exp_year = data.getStringExtra("exp_year");
                    exp_month = getExpirationMonth(data);

                    // Example: a zero-based month extra of "2" becomes "03", so the field shows
                    // "03/" followed by the year extra.
                    String date = String.format("%s/%s", exp_month, exp_year);

                    date_edit.setText(date);
                }
                break;
            // Result from GpsCheckoutSuccessActivity; a non-105 result is forwarded so
            // GpsBuyActivity closes as well.
            case 102:
                if (result != 105) {
                    setResult(result);
                    finish();
                }
        }
	}

    /**
     * The framework calls this the first time showDialog is used with an id; the listener sets
     * both the stored fields and the expire text, so the values sent match what is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DATE_DIALOG:

                MonthYearDialog.MonthYearListener listener = new MonthYearDialog.MonthYearListener() {
                    public void onMonthYearChanged(String month, String year) {
                        exp_month = month;
                        exp_year = year;

                        EditText expireEdit = (EditText) findViewById(R.id.expire);
                        expireEdit.setText(exp_month + "/" + exp_year);

                    }
                };

                dialog = new MonthYearDialog(this, listener);

                break;
            default:
                // Unknown ids return null, so no dialog is created.
                dialog = null;
                break;
        }
        return dialog;
    }

    // The picker returns a zero-based month; convert to a two-digit one-based month
    private String getExpirationMonth(Intent data) {
        String exp_month = data.getStringExtra("exp_month");
        // parseInt throws NumberFormatException if the extra is missing or not numeric.
        int temp = Integer.parseInt(exp_month);
        temp++;
        // Example: "0" becomes 1 and then "01", while "11" becomes 12 and stays "12".
        exp_month = (temp < 10) ? ("0" + temp) : ("" + temp);
        return exp_month;
    }

    /**
     * Keys must match the spinner item text exactly, in case and spacing, or the lookup in the
     * spinner listener finds nothing.
     */
    private void initStatesMap() {
        states_map.put("Alabama", "AL");
        states_map.put("Alaska", "AK");
        states_map.put("Arizona", "AZ");
        states_map.put("Arkansas", "AR");
        states_map.put("California", "CA");
        states_map.put("Colorado", "CO");
        states_map.put("Connecticut", "CT");
        states_map.put("Delaware", "DE");
        states_map.put("Florida", "FL");
        states_map.put("Georgia", "GA");
        states_map.put("Hawaii", "HI");
        states_map.put("Idaho", "ID");
        states_map.put("Illinois", "IL");
        states_map.put("Indiana", "IN");
        states_map.put("Iowa", "IA");
        states_map.put("Kansas", "KS");
        states_map.put("Kentucky", "KY");
        states_map.put("Louisiana", "LA");
        states_map.put("Maine", "ME");
        states_map.put("Maryland", "MD");
        states_map.put("Massachusetts", "MA");
        states_map.put("Michigan", "MI");
        states_map.put("Minnesota", "MN");
        states_map.put("Mississippi", "MS");
        states_map.put("Missouri", "MO");
        states_map.put("Montana", "MT");
        states_map.put("Nebraska", "NE");
        states_map.put("Nevada", "NV");
        states_map.put("New Hampshire", "NH");
        states_map.put("New Jersey", "NJ");
        states_map.put("New Mexico", "NM");
        states_map.put("New York", "NY");
        states_map.put("North Carolina", "NC");
        states_map.put("North Dakota", "ND");
        states_map.put("Ohio", "OH");
        states_map.put("Oklahoma", "OK");
        states_map.put("Oregon", "OR");
        states_map.put("Pennsylvania", "PA");
        states_map.put("Rhode Island", "RI");
        states_map.put("South Carolina", "SC");
        states_map.put("South Dakota", "SD");
        states_map.put("Tennessee", "TN");
        states_map.put("Texas", "TX");
        states_map.put("Utah", "UT");
        states_map.put("Vermont", "VT");
        states_map.put("Virginia", "VA");
        states_map.put("Washington", "WA");
        states_map.put("West Virginia", "WV");
        states_map.put("Wisconsin", "WI");
        states_map.put("Wyoming", "WY");
    }

    /**
     * Sends the order in doInBackground and returns the caught exception, or null on success, so
     * onPostExecute can choose on the main thread between the success screen and a toast.
     */
    private class CheckoutTask extends AsyncTask<String, Void, Exception>
	{
		private ProgressDialog progressAlert;

		@Override
		protected void onPreExecute()
		{
			// Shown before the background work starts and dismissed in onPostExecute.
			progressAlert = new ProgressDialog(GpsCheckoutActivity.this);
			progressAlert.setMessage("Purchasing...");
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... strings)
		{
			Exception ret = null;
            CheckoutGpsInfo data = new CheckoutGpsInfo();
            data.billing_name = strings[0];
            data.billing_zip = strings[1];
            data.card_exp_month = strings[2];
            data.card_exp_year = strings[3];
            data.card_number = strings[4];
            data.city = strings[5];
            data.qty = strings[6];
            data.state = strings[7];
            data.street = strings[8];
            data.suite = strings[9];
            data.zip = strings[10];

            try
			{
				// Blocking call on the background thread; any exception it throws becomes the task
				// result instead of crashing the task.
				lifeInterface.sendGpsCheckout(data, getFamilyMember().getUserID());
			}
			catch (Exception e)
			{
				ret = e;
				Log.e(LOG_TAG, "Couldn't send checkout info", e);
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Exception exception)
		{
			// The isShowing check avoids dismissing a dialog that is no longer showing.
			if (progressAlert.isShowing())
				progressAlert.dismiss();
			
			if (exception == null)
			{
				Intent i = new Intent();
				i.setClass(GpsCheckoutActivity.this, GpsCheckoutSuccessActivity.class);
				startActivityForResult(i, 102);
			}
			else
			{
				String errorMsg = exception.getMessage();
				// Falls back to the server_fail string when the exception has no message.
				if (TextUtils.isEmpty(errorMsg))
					errorMsg = getString(R.string.server_fail);
				
				Toast toast = Toast.makeText(GpsCheckoutActivity.this, errorMsg, Toast.LENGTH_LONG);
				toast.show();
			}

			// The finished task would now fail the PENDING check, so a new one lets continue
			// submit again.
			checkoutTask = new CheckoutTask();
		}
	}
}
