/*
 * Shows a translucent confirmation screen once a family member has been located, first clearing
 * that member's "located" notification. When the service connects, it fills in the name, accuracy,
 * free-update count and address, and loads a static map centred on the member. It also subscribes
 * to service updates: it registers a broadcast receiver and gives the service a PendingIntent for
 * the same action, so later family-info changes re-run the text and map setup. Both are torn down
 * in onServiceDisconnected. Address lookup and map loading run as AsyncTasks whose onPostExecute
 * writes back to the views.
 */
package com.miritec.android.ui.addmember.other;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.instantupdate.UpgradeCcActivity;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

public class OtherPhoneSuccessAlert extends BaseFamilyMemberActivity {
    private static final String LOG_CAT = "OtherPhoneSuccessAlert";

    /**
     * The receiver's IntentFilter, the PendingIntent handed to the service and the lookup in
     * onServiceDisconnected all build on this action string, so all three must use the same value
     * for updates to arrive and be cancelled.
     */
    private static final String SUCCESS_ALERT_ACTION = "com.miritec.ui.ODL_SUCCESS_ALERT_ACTION";

    /**
     * Read from the launching intent and used both for the notification tag and for every family
     * member lookup in this screen.
     */
    private String uid;

    /**
     * Non-null only between registration in onServiceConnected and unregistration in
     * onServiceDisconnected; the null check there keeps a second disconnect from unregistering
     * twice.
     */
    private UpdateReceiver updateReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("instant-up-locate-success");
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.other_phone_success);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        // Result 105 is returned unless the close or upgrade button replaces it with RESULT_OK, or
        // onActivityResult passes through another code.
        setResult(105);

        uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");

        // Remove ongoing instant update notification...
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the prefix plus this member's uid, so only the notification for this member
        // is removed; other members' located notifications stay.
        nm.cancel(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + uid, Life360Service.NOTIFICATION_ID_LOCATED);

        initButtonHandlers();
    }

    @Override
    public void onServiceConnected() {
        try {
            // The views are filled only here, after binding completes, because every lookup goes
            // through the service.
            FamilyMember fm = getService().getFamilyMember(uid);
            initTextFields(fm);
            initMap(fm);

            // This visibility choice runs after initTextFields, so it overrides whatever that
            // method did with txt_updates: the upgrade button and update text show only when odl
            // is not 2 and instant update is not paid.
            if(fm.odl == 2 || getService().isInstantUpdatePaid()){
                findViewById(R.id.btn_get_unlimited).setVisibility(View.GONE);
                findViewById(R.id.txt_updates).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_get_unlimited).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_updates).setVisibility(View.VISIBLE);
            }

            updateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter(SUCCESS_ALERT_ACTION);
            registerReceiver(updateReceiver, intentFilter);

            // Register so when a family member update occurs we broadcast an intent to this receiver
            Intent subIntent = new Intent(SUCCESS_ALERT_ACTION);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this action and request
            // code 0 before creating a new one, so a reconnect leaves only the newest one able to
            // fire.
            PendingIntent subPendingIntent = PendingIntent.getBroadcast(this, 0, subIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            getService().addUpdateListener(subPendingIntent);

        } catch (RemoteException e) {
            Log.e(LOG_CAT, "Could not retrieve family member", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);

        // get existing pending intent and cancel...
        Intent intent = new Intent(SUCCESS_ALERT_ACTION);
        // FLAG_NO_CREATE returns the existing matching PendingIntent or null instead of creating
        // one, so there is only something to cancel if onServiceConnected registered it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent != null) {
            pendingIntent.cancel();
        }

        // Unregister the update receiver
        if(updateReceiver != null) {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child started with request code 102 that returns anything but 105 has its code passed
        // up and closes this screen; a 105 leaves this screen open.
        if(requestCode == 102 && resultCode != 105){
            setResult(resultCode);
            finish();
        }
    }

    private void initButtonHandlers(){
        View.OnClickListener closeHandler = new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        };

        findViewById(R.id.btn_close).setOnClickListener(closeHandler);

        findViewById(R.id.btn_get_unlimited).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Forwards all incoming extras, including the user id, to the upgrade screen; if
                // the price lookup fails, the screen still opens without the cost extra.
                intent.putExtras(getIntent());
                try {
                    intent.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", getService().getInstantUpdatePrice());
                } catch (RemoteException e) {
                    Log.e(LOG_CAT, "Failed to get instant upgrade price", e);
                }
                intent.setClass(OtherPhoneSuccessAlert.this, UpgradeCcActivity.class);
                startActivity(intent);

                // Finishing right after starting the upgrade screen means returning from it does
                // not land back here.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void initTextFields(FamilyMember fm) throws RemoteException{
        Resources r = getResources();

        //set the success label to use the add member's name:
        ((TextView)findViewById(R.id.txt_is_located)).setText(String.format(
                r.getString(R.string.add_member_other_phone_is_located), fm.getFirstName()));

        // Without a location, none of the accuracy, update-count or address fields are set.
        Location location = fm.getLocation();
        if (location != null) {
            // Converts accuracy in metres to feet at 3.28 per metre, e.g. 50 m gives round(164.0)
            // = 164 before Utils.formatAccuracy formats it.
            int feet = Math.round(3.28f * location.getAccuracy());
            String accuracy = String.format(r.getString(R.string.add_member_other_phone_accuracy), Utils.formatAccuracy(feet));
            Spanned s = Html.fromHtml(accuracy);
            ((TextView)findViewById(R.id.accuracy)).setText(s);

            // Number of free locations left
            if(getService().isInstantUpdatePaid()){
                findViewById(R.id.txt_updates).setVisibility(View.GONE);
            } else {
                // Math.max clamps a negative free count to 0 before it is shown.
                String txtUpdates = String.format(r.getString(R.string.add_member_other_phone_updates),
                        Math.max(0,getService().getInstantUpdateFreeLeft()));
                s = Html.fromHtml(txtUpdates);
                ((TextView)findViewById(R.id.txt_updates)).setText(s);
            }

            if (fm.isAddressSpecified()) {
                ((TextView)findViewById(R.id.address1)).setText(fm.getAddress1());
                ((TextView)findViewById(R.id.address2)).setText(fm.getAddress2());
            } else {
                //set the address label:
                ((TextView)findViewById(R.id.address1)).setText("Loading...");
                // The "Loading..." placeholder stays until the task's onPostExecute replaces it;
                // each call here, including those from UpdateReceiver, can start another task.
                UpdateAddressTask updateAddressTask = new UpdateAddressTask();
                updateAddressTask.execute(new String[]{fm.getUserID()});
            }
        }
    }

    private void initMap(FamilyMember fm) {
        Location l = fm.getLocation();
        if (l != null) {
            UpdateMap updateMap = new UpdateMap(fm, (float)l.getLatitude(), (float)l.getLongitude());
            updateMap.execute();
        }
    }

    /**
     * Runs on the main thread for each SUCCESS_ALERT_ACTION broadcast and ignores any whose
     * FAMILY_INFO_CHANGED extra is not true; a change rebuilds both the map and the text fields.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false)){
                // Guards against a broadcast that arrives after the service has gone or before a
                // uid was read.
                if(!TextUtils.isEmpty(uid) && getService() != null){
                    try {
                        FamilyMember fm = getService().getFamilyMember(uid);
                        if(fm != null){
                            initMap(fm);
                            initTextFields(fm);
                        }
                    } catch (RemoteException e) {
                        Log.e(LOG_CAT, "Could not update family member");
                    }
                }
            }
        }
    }

    /**
     * The background step only asks the service to refresh the address; nothing is returned, so
     * onPostExecute reads the member again to see the result.
     */
    private class UpdateAddressTask extends AsyncTask<String, Void, Void> {

        private String userId;

        @Override
        protected Void doInBackground(String... strings) {
            // Kept in a field so that onPostExecute, on the main thread, looks up the same member;
            // only the first parameter is used.
            userId = strings[0];
            try{
                // A RemoteException here is swallowed, so onPostExecute still runs and shows
                // either the stored address or the failure text.
                getService().updateAddress(userId);
            } catch (RemoteException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if(getService() != null){
                    FamilyMember fm = getService().getFamilyMember(userId);
                    if(fm != null){
                        // If the refresh still produced no address, only address1 changes to the
                        // failure text and address2 keeps its previous content.
                        if (fm.isAddressSpecified()) {
                            ((TextView)findViewById(R.id.address1)).setText(fm.getAddress1());
                            ((TextView)findViewById(R.id.address2)).setText(fm.getAddress2());
                        } else {
                            ((TextView)findViewById(R.id.address1)).setText("Unable to load address.");
                        }
                    }
                }
            } catch (RemoteException e) {
                ((TextView)findViewById(R.id.address1)).setText("Unable to load address.");
            }
        }
    }

    /**
     * Loads a static map bitmap off the main thread, then draws the member over its centre and
     * switches the ViewAnimator to show it.
     */
    private class UpdateMap extends AsyncTask<Void, Void, Bitmap> {
        private float latitude;
        private float longitude;
        private FamilyMember member;

        public UpdateMap(FamilyMember member, float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.member = member;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Zoom 14 and a 280×200 dp size converted to pixels by screen density, e.g. a density
            // of 2.0 requests 560×400 pixels.
            return StaticMaps.loadMap(latitude, longitude, 14,
                    (int)(280.0f*getResources().getDisplayMetrics().density),
                    (int)(200.0f*getResources().getDisplayMetrics().density));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView img = (ImageView)findViewById(R.id.mapview);
            img.setImageBitmap(FamilyMemberDrawable.drawMemberAtCenter(OtherPhoneSuccessAlert.this,
                    bitmap, new FamilyPhotoCache(), member));
            ViewAnimator viewAnim = (ViewAnimator)findViewById(R.id.viewanim);
            // Advances only from child 0, so repeated map updates replace the bitmap without
            // flipping past the map view.
            if (viewAnim.getDisplayedChild() == 0) {
                viewAnim.showNext();
            }
        }
    }
}
