package com.miritec.android.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;

/**
 * Reads a login or merge link from the launching intent and hands its path to an
 * ExchangeTokenTask.
 */
public class ExchangeTokenActivity extends BaseActivity {

	protected final String tag = "ExchangeTokenActivity";
	private ExchangeTokenTask exchangeTask;
	
	@Override
	public void onServiceConnected() {
		// Runs again once the service is connected, because onCreate may have returned early when no
		// service was available.
		exchangeToken();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.exchange_token_view);
		Metrics.event("exchange-token");
		exchangeToken();
	}


	@Override
	protected void onStart() {		
		super.onStart();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {				
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(0, 0); // disable the animation
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
		
	// Handles login and account-merge links once the service is available
	private void exchangeToken() {
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data == null || TextUtils.isEmpty(data.getPath()) || data.getHost() == null) return;
		
		// The whole path is passed as the token; the task runs only while the service is bound.
		if ((data.getHost().equals("login") || data.getPath().contains("merge/android"))
				&& getService() != null) {
			String token = data.getPath();
			exchangeTask = new ExchangeTokenTask(this);
			exchangeTask.execute(token);
			// Clears the link so a later onServiceConnected call does not exchange the same token twice.
			getIntent().setData(null);
		}
	}

	/**
	 * Trades the link's code for a sign-in through the service, then opens the map, or the intro
	 * screen when the exchange fails.
	 */
	private static class ExchangeTokenTask extends AsyncTask<String, Void, Exception> {
		private final ExchangeTokenActivity activity;

		ExchangeTokenTask(ExchangeTokenActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Exception doInBackground(String... tokens) {
			try {
				activity.getService().exchangeToken(tokens[0]);
			} catch (Exception e) {
				Log.e(activity.tag, "Could not exchange token", e);
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null)
				activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.startActivity(new Intent(activity, e == null ? MainActivity.class : IntroActivity.class));
		}
	}
}
