/*
 * Lists family members as preference rows, built from a bound service. onStart binds.
 * onServiceConnected hands the service a broadcast PendingIntent as an update listener, registers
 * a receiver for the same action, and builds the list. Each broadcast carrying the family-changed
 * flag rebuilds the list. onStop and onServiceDisconnected cancel the PendingIntent, unregister
 * the receiver and drop the service handle. Tapping a row opens MemberPreferencesActivity for that
 * member, and the Add menu item opens AddFamilyActivity.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.List;

public class FamilyPreferencesActivity extends PreferenceActivity implements ServiceConnection
{
    private static final String LOG_TAG = "FamilyPreferencesActivity";

    /**
     * Shared by the PendingIntent given to the service and by the receiver's IntentFilter, so both
     * must use this same action.
     */
    private static final String FAMILY_UPDATE_ACTION = "com.miritec.ui.FAMILY_SETTINGS_UPDATE";

    /**
     * Non-null only between connecting and stop or disconnect. It also tells the cleanup code
     * whether the receiver is registered.
     */
    private Life360ServiceInterface lifeService;

    private UpdateReceiver updateReceiver;
    private FamilyPhotoCache photoCache;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_family);
        updateReceiver = new UpdateReceiver();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind to the service
        Intent service = new Intent();
        // The service is bound by action name taken from the service class, with auto-create so
        // the bind also starts it.
        service.setAction(Life360Service.getServiceFullName(this));
        bindService(service, FamilyPreferencesActivity.this, Context.BIND_AUTO_CREATE);

        // The metrics session opens in onStart and closes in onStop, matching the bind lifetime.
        Metrics.startFlurry(this);
    }

    @Override
    protected void onStop()
    {
        // Stop family updates from the service
        PendingIntent pendingIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        unbindService(this);
        // No onServiceDisconnected follows an unbind, so the receiver is unregistered here.
        if (lifeService != null) unregisterReceiver(updateReceiver);
        lifeService = null;

        super.onStop();

        Metrics.stopFlurry(this);
    }

    /**
     * Every call uses request code 0 and the same action, so each one refers to the same
     * PendingIntent. The flag decides whether it is replaced or only looked up.
     */
    private PendingIntent getUpdatePendingIntent(int intentFlag)
    {
        Intent updateIntent = new Intent(FAMILY_UPDATE_ACTION);
        return PendingIntent.getBroadcast(FamilyPreferencesActivity.this,
                0,
                updateIntent,
                intentFlag);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        lifeService = Life360ServiceInterface.Stub.asInterface(service);
        // A new photo cache is created on each connection, and the row bindings read photos from
        // it.
        photoCache = new FamilyPhotoCache();

        try {
            // Request updates for family from service
            PendingIntent pendingIntent = getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
            lifeService.addUpdateListener(pendingIntent);
        } catch (RemoteException re) {
            Log.e(LOG_TAG, "Could not listener for updates", re);
        }

        // Register receiver for updates
        IntentFilter filter = new IntentFilter(FAMILY_UPDATE_ACTION);
        // Registered per connection; onStop or onServiceDisconnected unregisters it, so each
        // connect needs its own registration.
        registerReceiver(updateReceiver, filter);

        // The list is built right away instead of waiting for the first update broadcast.
        updateFamily();
    }

    private void updateFamily()
    {
        // Clearing first keeps a rebuild triggered by an update from duplicating rows.
        getPreferenceScreen().removeAll();

        try
        {
            // Each member costs one remote call. A RemoteException partway through leaves only the
            // rows added before it.
            List<String> familyUids = lifeService.getFamilyUserIDs();
            for (String uid : familyUids)
            {
                final FamilyMember member = lifeService.getFamilyMember(uid);
                // onBindView runs whenever the row's view is bound, so the avatar and admin badge
                // are filled in at display time.
                Preference pref = new Preference(this){

                    @Override
                    protected void onBindView(View view) {

                        super.onBindView(view);

                        ImageView imageView = (ImageView)view.findViewById(R.id.img_avatar);

                        // The key is the member uid, set below, so each row looks up its own photo
                        // in the cache.
                        Bitmap photo = photoCache.getFamilyPhoto(FamilyPreferencesActivity.this, getKey());
                        if (photo != null) {
                            imageView.setImageBitmap(photo);
                        }

                        View admin = view.findViewById(R.id.txt_admin);
                        // member is a final local per loop pass, so each row shows its own admin
                        // flag.
                        admin.setVisibility((member.isAdmin) ? View.VISIBLE : View.GONE);
                    }
                };
                pref.setKey(uid);
                pref.setTitle(member.getFullName());
                // This layout must contain img_avatar and txt_admin, which onBindView looks up.
                pref.setLayoutResource(R.layout.preference_member);

                // Status 2: invitation not yet accepted
                if (member.getInstantUpdateStatus() == 2) {
                    pref.setSummary("Waiting for invitation to be accepted");
                }
                else if (member.getLastLocationUpdate() > 0) {
                    final String dateAgoStr = Utils.formatDateToAgoString(member.getLastLocationUpdate());
                    if (!TextUtils.isEmpty(dateAgoStr)) {
                        pref.setSummary("Last Updated: " + dateAgoStr);
                    }
                }
                else {
                    pref.setSummary("Is not being tracked");
                }

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        try {
                            Intent intent = new Intent(FamilyPreferencesActivity.this, MemberPreferencesActivity.class);
                            intent.putExtra("com.miritec.ui.FAMILY_MEMBER",
                                    lifeService.getFamilyMember(preference.getKey()));
                            startActivity(intent);
                        }
                        catch (RemoteException e) {
                            Log.e(LOG_TAG, "Could not get family member", e);
                        }
                        return true;
                    }
                });

                getPreferenceScreen().addPreference(pref);
            }
        }
        catch (RemoteException re)
        {
            Log.e(LOG_TAG, "Could not ge family information", re);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settings_family, menu);

        menu.findItem(R.id.btn_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent i = new Intent(FamilyPreferencesActivity.this, AddFamilyActivity.class);
                startActivity(i);

                return true;
            }
        });

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // Does the same cleanup as onStop, for when the service goes away while still bound.
        PendingIntent pendingIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        if (lifeService != null) unregisterReceiver(updateReceiver);
        lifeService = null;
    }

    private class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts with this extra set to true rebuild the list. A missing extra
            // defaults to false and is ignored.
            if (intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false)) {
                updateFamily();
            }
        }
    }
}
