/*
 * Collects the card holder's name, card number, expiry and ZIP code, and submits them as an
 * instant-update purchase on a background CreditCardTask. The expiry is picked through
 * MonthYearDialog and kept in two fields until submit. On success it opens UpgradeSuccessActivity
 * for a result. Only when that screen returns RESULT_OK does this activity pass the result on,
 * finish, and end the Instant-Upgrade metric that onStart began.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class UpgradeCcActivity extends BaseFamilyMemberActivity {

	private static final String LOG_TAG = UpgradeCcActivity.class.getSimpleName();
	
	private static final int DATE_DIALOG = 1;
	/**
	 * Both stay empty until the month/year dialog reports a choice, so a submit made before
	 * picking an expiry sends empty strings.
	 */
	private String expireMonth = "";
	private String expireYear = "";
	private CreditCardTask creditCardTask;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Metrics.event("Instant-Upgrade", true);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.upgrade_cc);
		
		TextView txtBackTitle = (TextView)findViewById(R.id.txt_backtitle);
		txtBackTitle.setText("Upgrade");
		
		// One task per attempt: an AsyncTask runs only once, so onPostExecute replaces this after
		// each attempt so the user can retry.
		creditCardTask = new CreditCardTask();
		
		TextView infoTxt = (TextView)findViewById(R.id.txt_upgrade_info);
		infoTxt.setText(
				String.format(infoTxt.getText().toString(),
						getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST")));
		
	    findViewById(R.id.expire).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		// This is a managed dialog: onCreateDialog builds it only on the first request for
	    		// this id, and later calls reshow the same instance, so the spinners keep the
	    		// previous choice.
	    		showDialog(DATE_DIALOG);
	    	}
	    });
		
	    findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Metrics.event("instant-up-upgrade-billing-try");
				
				EditText nameEdit = (EditText)findViewById(R.id.cc_name);
				String ccName = nameEdit.getText().toString();
				
				EditText ccEdit = (EditText)findViewById(R.id.card_number);
				String cardNum = ccEdit.getText().toString();
				
				EditText zipEdit = (EditText)findViewById(R.id.zip);
				String zip = zipEdit.getText().toString();
				
				// A tap while a purchase is in flight is dropped, because the task is then no
				// longer PENDING.
				if (creditCardTask.getStatus() == AsyncTask.Status.PENDING) {
					creditCardTask.execute(ccName, cardNum, expireMonth, expireYear, zip);
				}
			}
		});
	}
	
	private class CreditCardTask extends AsyncTask<String, Void, Exception> {
		
		private ProgressDialog progressAlert;
		
		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(UpgradeCcActivity.this);
			progressAlert.setMessage("Purchasing...");
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... strings) {
			// These positions must match the execute call in the submit handler: name, card
			// number, month, year, ZIP.
			String ccName = strings[0];
			String cardNum = strings[1];
			String expireMonth = strings[2];
			String expireYear = strings[3];
			String zip = strings[4];
			
			try {
				lifeInterface.instantUpdateUpgrade(ccName, cardNum, expireMonth, expireYear, zip);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not process credit card", e);
				return e;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			
			if (result == null) {
				// Success, proceed to success activity.
				Intent i = createIntent(UpgradeSuccessActivity.class);
				// Request code 102 marks this launch, and onActivityResult checks for it before
				// acting.
				startActivityForResult(i, 102);
			} else {
				Toast toast = Toast.makeText(UpgradeCcActivity.this, result.getMessage(), Toast.LENGTH_LONG);
				toast.show();
			}
			
			creditCardTask = new CreditCardTask();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog myDialog = null;

		switch (id) {
			case DATE_DIALOG:
				MonthYearDialog.MonthYearListener listener = new MonthYearDialog.MonthYearListener() {
					@Override
					public void onMonthYearChanged(String month, String year) {
						expireMonth = month;
						expireYear = year;
						EditText expireEdit = (EditText)findViewById(R.id.expire);
						// Displays the month label from the months resource, a slash, then the
						// year digits.
						expireEdit.setText(expireMonth + "/" + expireYear);
					}
				};
				myDialog = new MonthYearDialog(this, listener);
				break;
		}

		return myDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Any other request, or a cancel such as pressing back on the success screen, leaves this
		// form open.
		if (requestCode != 102 || resultCode != RESULT_OK) {
			return;
		}
		
		setResult(resultCode);
		finish();
		
		Metrics.endEvent("Instant-Upgrade");
	}
}
