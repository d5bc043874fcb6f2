/*
 * Shows the phone number an invite went to and lets the user try to locate that member. Tapping
 * try-locate runs a one-shot task that syncs with the service behind a progress dialog. It then
 * checks whether the member accepted instant updates and whether a free or paid update is left.
 * Depending on the answer it opens the unaccepted screen or the purchase alert, or it finishes and
 * then opens the locate alert. The first two outcomes replace the task so the button works again.
 */
package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OtherPhoneUnacceptedActivity;
import com.miritec.android.utils.Metrics;

public class OtherPhoneRequestedActivity extends BaseFamilyMemberActivity {
	
	private static final String LOG_TAG = "OtherPhoneRequestedActivity";
	private SyncBeforeTryTask syncBeforeTryTask;
	private ProgressDialog progressAlert;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.other_phone_requested);

		Intent i = getIntent();
		// If the number extra is missing, the value stays an empty string, so formatting and
		// display still get a non-null value.
		String phoneNumber = "";
		if(i.hasExtra("com.miritec.ui.PHONE_NUMBER"))
			phoneNumber = i.getStringExtra("com.miritec.ui.PHONE_NUMBER");
		
		Resources res = getResources();
		
		String phoneFormatted = PhoneNumberUtils.formatNumber(phoneNumber);
		((TextView) findViewById(R.id.phone_number)).setText(phoneFormatted);
		
		syncBeforeTryTask = new SyncBeforeTryTask();
        findViewById(R.id.btn_try_locate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An AsyncTask runs only once, so taps while a check runs or after it has
                // completed are ignored until a new task replaces it.
                if(syncBeforeTryTask.getStatus() == AsyncTask.Status.PENDING ){
                    syncBeforeTryTask.execute();
                    Metrics.event("Instant-CheckInvite");
                }
            }
            
        });
        
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            
        });
        
        String s = String.format(
                res.getString(R.string.add_member_other_phone_try_locate_now,
                        getFirstName()));
        Spanned text = Html.fromHtml(s);
        ((TextView) findViewById(R.id.txt_try_locate)).setText(text);		
	}
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A RESULT_OK from a request 102 child is passed up and closes this screen, while other
        // results keep it open.
        if(requestCode == 102 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }
	
	/*======================================================================== 
     * SYNC BEFORE TRYING TO LOCATE
     *========================================================================*/
    private class SyncBeforeTryTask extends AsyncTask<Void, Void, Void>{
	    @Override
	    protected void onPreExecute() {
	        progressAlert = new ProgressDialog(OtherPhoneRequestedActivity.this);
	        progressAlert.setMessage("Checking invite...");
	        progressAlert.show();
	    }
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// With no service bound the sync is skipped, and a failed sync is only logged. In
				// both cases the status checks in onPostExecute still run on the current data.
				if(null != lifeInterface)
					lifeInterface.syncAndWait();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not sync before check");
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
            if(progressAlert.isShowing()) {
        		progressAlert.dismiss();
            }

            try {
            	// Only status 1 counts as accepted, and any other value shows the unaccepted
            	// screen with the member's first name.
            	if(getFamilyMember().getInstantUpdateStatus() != 1) {
    			    Intent i = createIntent(OtherPhoneUnacceptedActivity.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", getFirstName());
					startActivity(i);   
					syncBeforeTryTask = new SyncBeforeTryTask();
				}
				else if(lifeInterface.getInstantUpdateFreeLeft() < 1 && !lifeInterface.isInstantUpdatePaid()) {
			        // This branch is reached with the invite accepted when no free updates remain
			        // and none are paid, for example 0 free left and unpaid. With 1 free left, or
			        // when paid, the locate branch runs instead.
			        Intent i = createIntent(InstantUpdateAlert.class);
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", lifeInterface.getInstantUpdatePrice());
					startActivity(i);
					syncBeforeTryTask = new SyncBeforeTryTask();
				}
            	else {
            	    // The accepted-and-available case ends this screen with RESULT_OK, then posts
            	    // the locate alert to start 1000 ms later for request 102.
            	    setResult(Activity.RESULT_OK);
            	    finish();
            	    // Start locating after a short delay
            	    findViewById(R.id.btn_try_locate).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent i1 = createIntent(LocateUserAlert.class);
                            startActivityForResult(i1, 102);
                        }
            	        
            	    }, 1000);
            	}
            } catch (RemoteException e) {
                // A RemoteException from the status or quota calls is logged, and no further
                // screen is opened.
                Log.e(LOG_TAG, "Could not get instant update status.", e);
            }
		}
		
	}
    
    
}
