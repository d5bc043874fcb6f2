package com.miritec.android.ui.signin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.ForgotPassword;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/**
 * Screen that asks the server to send a password reset email and closes itself once the reply
 * arrives.
 */
public class ForgotPasswordActivity extends BaseActivity {
	public static final String EXTRA_EMAIL = "com.miritec.ui.EMAIL";
	private Handler handler = null;
	private EditText email = null;
	private ProgressDialog progressAlert;

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle, R.layout.forgot_password_screen);

		// The handler that receives the response from the server.
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {

				// Request finished; msg.obj holds the status message
				case 0:
					// This screen was replaced while the request ran: its successor answers.
					if (handler != this) {
						handler.sendMessage(Message.obtain(msg));
						break;
					}
					if (progressAlert != null) {
						progressAlert.dismiss();
					}
					// An empty or null status message counts as success; any text is shown to the
					// user as the failure reason.
					if (!TextUtils.isEmpty((String) msg.obj)) {
						Metrics.event("forgot-pw-fail");
						Toast.makeText(ForgotPasswordActivity.this,
								msg.obj.toString(), Toast.LENGTH_SHORT).show();
					} else {
						Metrics.event("forgot-pw-success");
						Toast.makeText(ForgotPasswordActivity.this,
								"Email sent to " + email.getText().toString(),
								Toast.LENGTH_LONG).show();
					}
					// The screen closes on both success and failure, so a failed attempt must be
					// retried from the calling screen.
					finish();
					break;

				default:
					super.handleMessage(msg);
				}
			}
		};

		initUI();

		// A request still running for the screen this one replaces replies here, in progress.
		ForgotPasswordActivity last = (ForgotPasswordActivity) getLastNonConfigurationInstance();
		if (last != null) {
			last.handler = handler;
			progressAlert = ProgressDialog.show(this, null, "Sending...");
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return progressAlert != null && progressAlert.isShowing() ? this : null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress window goes with this screen; a screen replacing it shows its own.
		if (progressAlert != null) {
			progressAlert.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("ForgotPassword");
	}

	/**
	 * Sets up the UI for the screen
	 */
	private void initUI() {
		email = (EditText) findViewById(R.id.email);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Metrics.event("forgot-pw-try");
				progressAlert = new ProgressDialog(ForgotPasswordActivity.this);
				progressAlert.setMessage("Sending...");
				progressAlert.show();

				// The network call blocks, so it runs off the UI thread; it reads the email field
				// from this thread when it starts.
				new Thread(new Runnable() {
					public void run() {
						// Send the password reminder.
						ForgotPassword forgot = new ForgotPassword(
								ForgotPasswordActivity.this);
						// A failure with no message, as with no connection, is not shown as sent.
						if (!forgot.send(email.getText().toString()) && TextUtils.isEmpty(forgot.statusMessage))
							forgot.statusMessage = getString(R.string.server_fail);
						handler.sendMessage(handler.obtainMessage(
								0,
								forgot.statusMessage));
					}
				}).start();
			}
		});

		// Prefills the address passed by the caller; a missing extra leaves the field empty.
		email.setText(getIntent().getStringExtra(EXTRA_EMAIL));
	}
}
