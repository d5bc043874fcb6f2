/*
 * Shows the terms of service by loading a fixed web address into the layout's WebView when the
 * screen is created; it keeps no other state.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

public class TermsOfServiceActivity extends Activity {
	
	protected final String logTag = "TermsOfServiceActivity";
	
	private final String termsUrl = "http://tos.example/app-tos/";
	
	private TextView titleBar;
		
	private View headerLayout;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
  
        setContentView(R.layout.terms_of_service);
        
		View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

		titleBar = (TextView) contentView.findViewById(R.id.txt_backtitle);
		// The title bar is hidden, while its text is still set to the terms_of_service string.
		titleBar.setVisibility(View.GONE);
		Resources res = getResources();
		titleBar.setText(res.getString(R.string.terms_of_service));
			
		headerLayout = findViewById(R.id.header_layout);
	
		WebView wv = (WebView)findViewById(R.id.webview);
		 
		// The page is loaded once per creation, and nothing here reloads it.
		wv.loadUrl(termsUrl);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
