package com.miritec.android.ui.checkin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/**
 * This activity shows the users that their status is being transmitted and
 * mostly transfers the user to a new screen when the transmit succeeds or
 * fails.
 * 
 */
public class SendingAlert extends BaseActivity
{
	protected static final String LOG_TAG = "SendingAlert";
	private String LISTENER_ACTION = "com.miritec.ui.CHECKIN_LISTENER";

	/**
	 * Handed to the service so it can report the result back to this activity; it is cancelled in
	 * onPause.
	 */
	private PendingIntent listeningIntent;

	/** Extra type of status to upload. Can be "H" for panic, "S" for checkin. */
	public static final String EXTRA_TYPE = "com.life369.ui.STATUS_TYPE";

	@Override
	protected void onCreate( Bundle icicle)
	{
		super.onCreate( icicle, R.layout.sending_alert);
		
		String type = getIntent().getStringExtra( EXTRA_TYPE);

		//Get the views for title and background, and set them according to the type of status
		TextView title = (TextView)findViewById(R.id.sending_title);
		
		// A null or unknown type matches neither branch, so the layout's default title and
		// background stay and no metrics event is sent.
		if( "H".equals( type))
		{
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.sending_background).setBackgroundResource(R.drawable.red_background);
			title.setText(R.string.sending_panic_title);
			Metrics.event("panic-update-location");
		}
		else if( "S".equals( type))
		{
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.sending_background).setBackgroundResource(R.drawable.alert_bg);
			title.setText(R.string.sending_checkin_title);
			Metrics.event("checkin-update-location");
		}

		//Get the view for Cancel button, and define a listener for click event 
		android.view.View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				SendingAlert.this.finish();
			}
		};
		View cancelBtn = findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(cancelListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The screen never stays open once it leaves the foreground. Cancelling the listener
		// afterwards means a result sent later is dropped rather than reopening this activity.
		this.finish();

		if( this.listeningIntent != null)
			listeningIntent.cancel();
	}

	/*
	 * Catch the PendingIntent from the sending service, and launch the new activity
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only intents built in onServiceConnected carry this action; any other new intent is
		// ignored.
		if( this.LISTENER_ACTION.equals( intent.getAction()))
		{
			this.finish();
			
			//If the transmit fails, start FailedSentAlert activity, start SuccessSentAlert activity otherwise
			Intent i;
			// Failure is signalled by the presence of the extra alone; its value is not read.
			if( intent.hasExtra( "com.miritec.service.STATUS_FAILED"))
			{
				
				i = createIntent(FailedSentAlert.class);
				startActivity( i);
			}
			else
			{
				i = createIntent(SuccessSentAlert.class);
				startActivity( i);
				
			}
		} 
	}

	
	
	@Override
	public void onServiceConnected()
	{
		//Start a PendingIntent to catch results
		Intent listener = new Intent(LISTENER_ACTION, null, this, SendingAlert.class);
		// FLAG_CANCEL_CURRENT voids any earlier listener for the same intent, so only the latest
		// one can deliver a result.
		listeningIntent	= PendingIntent.getActivity( this, 0, listener, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// An unknown type still creates the listener but starts no service.
		if( "S".equals( getIntent().getStringExtra( EXTRA_TYPE))) 
		{
			//Create an Intent to call LifeService - pass the pendingIntent as extra
			Intent i = new Intent( getPackageName() + ".service.CHECKIN");			
			i.putExtra( "com.miritec.service.LISTENER_INTENT", this.listeningIntent);		
			
			//Start the LifeService for the CHECKIN action
			startService( i);
		}

		if ("H".equals(getIntent().getStringExtra(EXTRA_TYPE)))
		{
			//Create an Intent to call LifeService - pass the pendingIntent as extra
			Intent i = new Intent(getPackageName() + ".service.PANIC");
			i.putExtra("com.miritec.service.LISTENER_INTENT", this.listeningIntent);
			
			//Start the LifeService for the PANIC action
			startService(i);
		}

	}
}
