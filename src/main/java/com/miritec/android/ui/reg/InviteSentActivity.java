/*
 * Confirms that an invite was sent by showing the entered email, the user's name in the title and,
 * in the info text, the admin's last name, or the first name when the last is empty; close
 * finishes the screen.
 */
package com.miritec.android.ui.reg;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class InviteSentActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.reg_invitefound_sent);
		setTitle(R.string.reg_invitefound_sent);
		
		TextView textView = (TextView)findViewById(R.id.txt_email);
		textView.setText(getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
		
		String firstName = getIntent().getStringExtra("com.miritec.ui.FIRST_NAME");
        String lastName = getIntent().getStringExtra("com.miritec.ui.LAST_NAME");
        
        // Joins first and last names with a space, so a last name alone gets a leading space and
        // no names at all give an empty string.
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName))
        	name.append(firstName);
        if (!TextUtils.isEmpty(lastName))
        	name.append(' ').append(lastName);
		
		TextView textView1 = (TextView) findViewById(R.id.txt_title);
		textView1.setText(String.format(getString(R.string.reg_invite_verify_you), name.toString()));
		
		String adminLastName = getIntent().getStringExtra("com.miritec.ui.ADMIN_LAST_NAME");
		// Falls back to the admin's first name, which may itself be null.
		if (TextUtils.isEmpty(adminLastName))
			adminLastName = getIntent().getStringExtra("com.miritec.ui.ADMIN_FIRST_NAME");
		
		TextView textView2 = (TextView) findViewById(R.id.txt_info);
        textView2.setText(String.format(getString(R.string.reg_invite_see_email), adminLastName));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		View view = findViewById(R.id.btn_close);
		view.setOnClickListener(new CloseListener());
	}
	
	private class CloseListener implements View.OnClickListener {
        public void onClick(View v) {        	
            finish();
            View view = findViewById(R.id.btn_close);
            view.setOnClickListener(null);
        }
	}
	
}
