package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

/**
 * This class is started when a user tries to locate another user.
 * 
 * Once the service is connected we request the other phone's location. While the location is
 * being found the alert is shown with a cancel button.
 * 
 * On a locate failure we show the could-not-locate alert, on success the success alert.
 */
public class LocateUserAlert extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "LocateUserAlert";
    
    public static final String EXTRA_LOCATING = "com.miritec.android.ui.LOCATING_TRANSACTION_ID";
    
    private static final String LOCATION_FOUND_ACTION =
        "com.miritec.android.ui.LocateUserAlert.LOCATION_FOUND";
    
    private InstantUpdateTask instantTask;
    
    private boolean locateError = false;
    
    /*---------------------------------------------------------------------------------------
     * LIFECYCLE
     *-------------------------------------------------------------------------------------*/
    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("instant-up-locate-user");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close the alert whenever it is paused
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A locate still awaited is given up, which unregisters its receiver.
        instantTask.cancel(true);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.locate_user);
        
        String info = getResources().getString(R.string.add_member_other_phone_location_information);
        Spanned span = Html.fromHtml(String.format(info, getFirstName()));
        ((TextView) findViewById(R.id.information)).setText(span);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // cancel(true) interrupts the waiting background thread, which makes wait() throw
                // InterruptedException and report a cancel.
                instantTask.cancel(true);
                finish();
            }
        });
        
        // The task is only created here; it runs once the service is connected, because it needs
        // lifeInterface.
        instantTask = new InstantUpdateTask();
    }
    
    @Override
    public void onServiceConnected() {
        // The PENDING check stops a reconnect from executing the same task twice, which AsyncTask
        // would reject.
        if(instantTask != null && instantTask.getStatus() == AsyncTask.Status.PENDING) {
            instantTask.execute(getUid(), getIntent().getStringExtra(EXTRA_LOCATING));
        }
    }
    
    
    /*---------------------------------------------------------------------------------------
     * CUSTOM CLASSES
     *-------------------------------------------------------------------------------------*/
    /**
     * This handles the broadcast sent when the location request has finished.
     */
    private class LocationResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The failure flag is set before notifyAll so the task reads it after waking.
            if(instantTask != null) {
                // Get the status back from the broadcaster
                locateError = intent.getBooleanExtra("com.miritec.service.LOCATING_FAILED", false);

                // Notify the wait lock that it can continue.
                synchronized(instantTask.waitLock) {
                    instantTask.answered = true;
                    instantTask.waitLock.notifyAll();
                }
            }
        }
        
    }

    /**
     * This waits until the instant location request has either failed or been satisfied. Returns
     * null when the request finished, otherwise the exception that stopped it.
     */
    private class InstantUpdateTask extends AsyncTask<String, Void, Exception> {

        private final Object waitLock = new Object();
        /** Set with the lock held once the broadcast came, so an answer before the wait is kept. */
        private boolean answered;
        
        @Override
        protected Exception doInBackground(String... params) {
            // params[0] is the member id; an optional transaction id in params[1] means a locate
            // is already running, so no new request is issued.
            String memberId = params[0];
            String transactionId = null;
            if(params.length > 1) {
                transactionId = params[1];
            }

            // Create the intent for the broadcast receiver
            Intent broadcastIntent = new Intent(LOCATION_FOUND_ACTION);
            // The service fires this one-shot broadcast when locating ends; the receiver below
            // listens for the same action.
            PendingIntent pi = PendingIntent.getBroadcast(LocateUserAlert.this, 0, broadcastIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            
            // Create the broadcast receiver
            LocationResultReceiver receiver = new LocationResultReceiver();
            IntentFilter filter = new IntentFilter(LOCATION_FOUND_ACTION);
            // The receiver is registered before the request is issued so a fast reply is not
            // missed.
            registerReceiver(receiver, filter);
            
            try {
                // Issue the request
                if(transactionId == null) {
                    lifeInterface.startLocating(memberId, pi);
                }
                
                // Wait for call to finish notification from the service
                synchronized(waitLock) {
                    // This waits without a timeout, so the thread stays blocked until the
                    // broadcast arrives, unless it already came, or the task is cancelled.
                    while(!answered)
                        waitLock.wait();
                }
                return null;
            } catch(Exception e) {
                if(!(e instanceof InterruptedException)) {
                    Log.e(LOG_TAG, "Instant update request failed", e);
                }
                return e;
            } finally {
                // The receiver is always unregistered, on success, error or cancel.
                unregisterReceiver(receiver);
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            finish();

            // A cancel reports RESULT_OK. Other errors show their message, or a generic server
            // failure text when the message is empty.
            if(result instanceof InterruptedException) {
                Metrics.event("instant-up-locate-user-cancel");
                setResult(Activity.RESULT_OK);
            } else if(result != null) {
                String exceptionMessage = result.getMessage();
                if(TextUtils.isEmpty(exceptionMessage)) {
                    exceptionMessage = getString(R.string.server_fail);
                }

                Toast toast = Toast.makeText(LocateUserAlert.this, exceptionMessage, Toast.LENGTH_LONG);
                toast.show();
            }
            else if(locateError) {
                Metrics.event("instant-up-locate-user-fail");
                Intent i = createIntent(CouldNotLocateAlert.class);
                // The app form of the could-not-locate message is chosen when the locate-on-demand
                // type equals 2.
                i.putExtra(CouldNotLocateAlert.EXTRA_ODL_APP, getFamilyMember().getLocateOnDemandType() == 2);
                startActivity(i);
            }
            else {
                // Fire up new activity to show user success
                Metrics.event("instant-up-locate-user-success");
                Intent i = new Intent();
                // All incoming extras, including the member data, are copied on to the success
                // alert.
                i.putExtras(getIntent().getExtras());
                i.setClass(LocateUserAlert.this, OtherPhoneSuccessAlert.class);
                startActivity(i);
            }
        }
    }

    
}
