package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.tour.TourActivity;
import com.miritec.android.utils.Metrics;

/**
 * First screen of a signed-out user: the tour, log in, or new user. Log in and new user both
 * open LoginActivity, which tells them apart by what is entered; this screen closes once the
 * login chain reports RESULT_OK (that chain opens the map itself).
 */
public class IntroActivity extends BaseActivity {
	/**
	 * Both buttons use this code, so their results are handled the same way.
	 */
	private static final int LOGIN_REQUEST = 1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.reg_welcome);

		findViewById(R.id.btn_tour).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.event("intro-tour");
				startActivity(new Intent(IntroActivity.this, TourActivity.class));
			}
		});

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.event("intro-login");
				startActivityForResult(new Intent(IntroActivity.this, LoginActivity.class), LOGIN_REQUEST);
			}
		});

		findViewById(R.id.new_user_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.event("intro-new-user");
				// Same screen as log in; what the user enters there decides which it becomes.
				startActivityForResult(new Intent(IntroActivity.this, LoginActivity.class), LOGIN_REQUEST);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("Intro");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as back out of LoginActivity, leaves this screen open.
		if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
			finish();
		}
	}
}
