package com.miritec.android.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.config.LayoutRes;
import com.miritec.android.utils.Metrics;
import com.miritec.android.ui.BaseActivity;

/**
 * Reads a login or merge link from the launching intent and hands its path to an
 * ExchangeTokenTask.
 */
public class ExchangeTokenActivity extends BaseActivity {

	protected final String tag = "ExchangeTokenActivity";
	private ExchangeTokenTask exchangeTask;
	
	@Override
	public void onLoginReady() {
		// Runs again once login is ready, because onCreate may have returned early when no family
		// service was available.
		exchangeToken();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createWithLayout(savedInstanceState, LayoutRes.exchange_token_view);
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
		
		// The whole path is passed as the token; the task runs only while the family service is
		// bound.
		if ((data.getHost().equals("login") || data.getPath().contains("merge/android"))
				&& getFamilyService() != null) {
			String token = data.getPath();
			exchangeTask = new ExchangeTokenTask(this);
			exchangeTask.execute(token);
			// Clears the link so a later onLoginReady call does not exchange the same token twice.
			getIntent().setData(null);
		}
	}
	
}
