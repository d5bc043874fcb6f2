package com.miritec.android.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.alerts.MiniProfileWindow;
import com.miritec.android.ui.checkin.PreCheckinAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyGallery;
import com.miritec.android.ui.family.FamilyGalleryClickListener;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.instantupdate.OtherPhoneInstantActivity;
import com.miritec.android.ui.instantupdate.OtherPhoneUnacceptedActivity;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;
import com.miritec.android.utils.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows the main screen with the map in the background and buttons on top of it.
 *
 */
public class MainActivity extends BaseMapActivity {
    /**
     * Intent extra if the user is checking in
     */
    public static final String EXTRA_CHECKING_IN = "com.miritec.ui.CHECKING_IN";
    /**
     * Intent extra to open the add member dialog
     */
    public static final String EXTRA_OPEN_ADD_MEMBER = "com.miritec.ui.OPEN_ADD_MEMBER";

    /**
     * Unique request number to check-in/panic
     */
    public static final int PRE_CHECKIN_REQUEST = 7;

    /**
     * Unique request number to open add member dialog
     */
    private static final int NEW_MEMBER_PATH = 10;

    /**
     * Unique request number to open settings (from the options menu)
     */
    private static final int SETTINGS_PATH = 20;

    /**
     * MapView instance
     */
    private SafetyMapView mapView;

    /**
     * Handles the pending intent when the update request is complete.
     */
    public final static String UPDATE_ACTION = "com.miritec.android.ui.UPDATE_ACTION";

    /**
     * Handles the pending intent when the location poll is complete.
     */
    public final static String LOCATION_ACTION = "com.miritec.android.ui.LOCATION_ACTION";

    /**
     * Receives update broadcasts from the service
     */
    private UpdateListener updateListener;
    /**
     * Receives location broadcasts from the service
     */
    private LocationListener locationListener;
    /**
     * Mini profile popup of the selected family member
     */
    private MiniProfileWindow miniProfileWindow = null;

    /**
     * Used to go to a particular user
     */
    private Intent navigateOnUpdate;

    /**
     * Used to show family
     */
    private FamilyGallery membersGallery = null;

    /**
     * Placeholder member photo with rounded corners
     */
    private Bitmap empty_member = null;

    /**
     * Custom Animations for Zoom Controls
     */
    private Animation zoomFadeIn;
    private Animation zoomFadeOut;

    /**
     * Thread pool for handling zoom control transitions
     */
    private ScheduledThreadPoolExecutor zoomOutPool;
    private ScheduledFuture zoomFadeOutFuture;

    /**
     * Delay before fading out zoom controls
     */
    private static final int ZOOM_FADE_OUT_DELAY = 3000;

    /**
     * Zoom control animation time
     */
    private static final int ZOOM_FADE_DURATION = 500;
    private Dialog locationCheckDialog;

    protected final String LOG_TAG = "MainActivity";

    @Override
    public void onServiceConnected() {
        try {
            if (!lifeService.isAuthorized()) {
                logout();
            }

            // The service may not have been connected when the redirect arrived. Replaying the
            // intent here lets the login branch of onNewIntent run now that getService() is
            // available.
            if (getIntent().getData() != null) {
                //incoming token from browser
                onNewIntent(getIntent());
            }

            //check to see if the cached list if new enough
            if ((System.currentTimeMillis() - lifeService.getLastUpdated() < NEW_ENOUGH_THRESHOLD) && (lifeService.getFamilyUserIDs().size() > 0)) {
                //less than update threshold, show the map
                openMap();
            }

            //attach listener to service to be notified when background update is complete
            lifeService.addUpdateListener(getUpdatePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            //attach listener to service to be notified when background location check is complete
            lifeService.addLocationListener(getLocationPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));

            FamilyMember active = lifeService.getActiveFamilyMember();
            if (active != null) {
                // The finding-location banner appears when the active member has no fix or one
                // older than LocationDispatch.FRESH_LOCATION_THRESHOLD.
                if (active.getLocation() == null
                    || System.currentTimeMillis() - active.getLocation().getTime() > LocationDispatch.FRESH_LOCATION_THRESHOLD) {
                    //no location or location is old
                    showBanner(R.layout.banner_finding_location, R.id.no_connection_bar);
                }


            }
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not check family member info", e);
        }
    }

    /**
     * The map is removed and the animator is switched to its other child, so openMap can later add
     * a new map.
     */
    private void closeMap() {
        if(mapView != null) {
            ViewAnimator animator = (ViewAnimator) findViewById(R.id.center);
            animator.removeView(mapView);
            animator.showNext();
            mapView = null;
        }
    }

    /**
     * Connect to the map view
     */
    private void openMap() {
        if(mapView == null) {
            mapView = new SafetyMapView(MainActivity.this, getString(R.string.map_api_key));
            // The rating prompt waits 5000 ms so the screen can finish loading first.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //long pause lets screen load then asks for rating
                    RateHelper.triggerForeground(MainActivity.this);
                }
            }, 5000);
            //give the map mapView focus so it can handle touch events
            mapView.setClickable(true);
            mapView.setEnabled(true);
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Any touch on the map closes the open mini profile.
                    closeMiniProfile();
                    // Controls appear on touch down; hiding is scheduled on up or cancel.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        animateShowZoomControls();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        scheduleHideZoomControls();
                    }
                    // Returning false leaves the touch to the map, so panning and zooming still
                    // work.
                    return false;
                }
            });

            //show the family on the map
            mapView.updateFamilyOverlay();
            //show pins on the map
            mapView.updatePublicOfficesOverlay();

            //replace loading screen with the map mapView
            ViewAnimator animator = (ViewAnimator) findViewById(R.id.center);
            // The animator swaps the loading screen for the map; closeMap relies on this pairing.
            animator.addView(mapView);
            animator.showNext();
        }
    }

    /**
     * Listen for update data coming back from service
     *
     * @param flag PendingIntent flags
     * @return PendingIntent
     */
    private PendingIntent getUpdatePendingIntent(int flag) {
        Intent intent = new Intent(UPDATE_ACTION);
        // Request code 0 is shared with the location PendingIntent. The two stay distinct only
        // because their actions differ. onStop finds this same object again by rebuilding an equal
        // Intent, so the action used here and there must match.
        return PendingIntent.getBroadcast(MainActivity.this, 0, intent, flag);
    }

    /**
     * Listen for location data coming back from service
     *
     * @param flag PendingIntent flags
     * @return PendingIntent
     */
    private PendingIntent getLocationPendingIntent(int flag) {
        Intent intent = new Intent(LOCATION_ACTION);
        // Same request code as the update PendingIntent; the LOCATION_ACTION action is what tells
        // them apart.
        return PendingIntent.getBroadcast(MainActivity.this, 0, intent, flag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // lifeService is null before the first connection. In that case onServiceConnected
            // registers the listeners. With FLAG_UPDATE_CURRENT, registering twice reuses the same
            // PendingIntents.
            if (null != lifeService) {
                if (!lifeService.isAuthorized()) {
                    logout();
                }
                // attach listener to service to be notified when background update is complete
                lifeService.addUpdateListener(getUpdatePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
                // attach listener to service to be notified when background location check is complete
                lifeService.addLocationListener(getLocationPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not remove listeners", e);
        }

        Metrics.event("map");

        // check for wifi access and possible location services
        doLocationServiceCheck();
    }


    @Override
    protected void onStop() {
        closeMiniProfile();
        //detach listener
        PendingIntent pi = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (null != pi) {
            pi.cancel();
        }
        pi = getLocationPendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (null != pi) {
            pi.cancel();
        }

        // Leaving the foreground stops GPS and resets updates, together with cancelling the result
        // PendingIntents above.
        LocationDispatch.stopGPS(this);
        UpdateDispatch.resetUpdates(this);

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.main_screen);

        Uri data = getIntent().getData();
        // Unauthorized users go to the intro screen, unless the URI is a login redirect: host
        // "login" or a path containing "merge/android". Those must reach onNewIntent to be
        // exchanged.
        if (!Life360Service.isAuthorized(this) &&
                (data == null ||
                        (!"login".equals(data.getHost()) && !data.getPath().contains("merge/android")))) {
            //user is not logged in
            Intent i = new Intent(this, IntroActivity.class);
            startActivity(i);

            // finish() does not end this method. initUI and the receiver registration below still
            // run, and onDestroy unregisters them.
            finish();
        }

        initUI();

        // register broadcast listeners for location and update from the service
        locationListener = new LocationListener();
        IntentFilter f = new IntentFilter(LOCATION_ACTION);
        registerReceiver(locationListener, f);

        updateListener = new UpdateListener();
        f = new IntentFilter(UPDATE_ACTION);
        registerReceiver(updateListener, f);

        //see if we launched from a push notification
        if (getIntent().hasExtra("com.miritec.push.USER_ID")) {
            //opened from push notification
            navigateOnUpdate = getIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for this request other than 104 and 107 are ignored.
        if (requestCode == 102) {
            if (resultCode == 104) {
                //user left group
                Toast toast = Toast.makeText(this, getString(R.string.member_not_added), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else if (resultCode == 107) {
                //zoom into the invited user
                try {
                    String uid = data.getStringExtra("com.miritec.ui.USER_ID");
                    FamilyMember fm = lifeService.getFamilyMember(uid);
                    Location loc = fm.getLocation();
                    if (loc != null) {
                        MapController mc = mapView.getController();
                        // Zoom level 16 with the member centred; the member is then selected on
                        // the map.
                        mc.setZoom(16);
                        // GeoPoint takes integer microdegrees, so degrees are multiplied by 1e6.
                        // For example, latitude 37.7749 becomes 37774900; the cast truncates any
                        // remaining fraction toward zero.
                        mc.setCenter(new GeoPoint((int) (loc.getLatitude() * 1e6), (int) (loc.getLongitude() * 1e6)));
                        mapView.setSelected(uid);
                    }
                }
                catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not get user's location", e);
                }

            }
        }
        else if (requestCode == SETTINGS_PATH) {
            // Logging out from settings ends this screen too.
            if (resultCode == SettingsActivity.LOGOUT) {
                finish();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        //start session so item is tracked
        boolean sessionStarted = false;
        // The launcher category is removed after starting the session, so handling the same intent
        // again does not start a second one. The sessionStarted flag lets each branch below start
        // a session at most once per call.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            Metrics.startSession(this);
            sessionStarted = true;
            getIntent().removeCategory(Intent.CATEGORY_LAUNCHER);
        }

        Uri data = getIntent().getData();
        // The path is checked for emptiness before contains() is called, and the path itself is
        // sent as the exchange code.
        if (data != null
                && !TextUtils.isEmpty(data.getPath())
                && (data.getHost().equals("login") || data.getPath().contains("merge/android"))) {
            //got code via web
            if (getService() != null) {
                try {
                    // Local data of any previous account is dropped before the new code is
                    // exchanged. A failure here is ignored, and the exchange still proceeds.
                    lifeService.logout();
                }
                catch (RemoteException e) {
                    //unable to remove local data
                }
                // The map is torn down so that it is rebuilt with the new account's family after
                // the next update.
                closeMap();
                String exchangeCode = data.getPath();
                //get account info from service
                ExchangeTokenTask exchangeTokenTask = new ExchangeTokenTask();
                exchangeTokenTask.execute(exchangeCode);

                if (!sessionStarted) {
                    Metrics.startSession(this);
                }
            }
        }
        else if (intent.hasExtra("com.miritec.push.USER_ID")) {
            try {
                if (lifeService != null) {
                    //force an update
                    lifeService.sync();
                }
            }
            catch (RemoteException e) {
                //unable to sync
            }

            //opened from push notification
            navigateOnUpdate = intent;

            if (!sessionStarted) {
                Metrics.startSession(this);
            }
        }
        else if ((intent.hasExtra("com.miritec.service.LOCATING"))) {
            String userID = intent.getStringExtra("com.miritec.service.USER_ID");
            String transactionID = intent.getStringExtra("com.miritec.service.LOCATING");

            if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(transactionID)) {
                Intent i = new Intent(this, LocateUserAlert.class);
                i.putExtra("com.miritec.ui.USER_ID", userID);
                i.putExtra("com.miritec.ui.FIRST_NAME", intent.getStringExtra("com.miritec.service.FIRST_NAME"));
                i.putExtra("com.miritec.android.ui.LOCATING_TRANSACTION_ID", transactionID);
                startActivity(i);
            }

            // Removing the extra makes the locate prompt fire once, even if this same intent is
            // handled again.
            intent.removeExtra("com.miritec.service.LOCATING");
            if (!sessionStarted) {
                Metrics.startSession(this);
            }
        }
        else if (intent.hasExtra(EXTRA_CHECKING_IN)) {
            // Removed before launching check-in so a repeated delivery of this intent does not
            // start it twice.
            intent.removeExtra(EXTRA_CHECKING_IN);

            //launch checkin
            PreCheckinAlert.executeCheckinActivities(this, "S");

            if (!sessionStarted) {
                Metrics.startSession(this);
            }
        }
        else if (intent.getBooleanExtra(EXTRA_OPEN_ADD_MEMBER, false)) {
            // Removed so the add-member screen opens once for this intent.
            intent.removeExtra(EXTRA_OPEN_ADD_MEMBER);

            Intent i = new Intent();
            i.setClass(getApplicationContext(), AddFamilyActivity.class);
            i.putExtra("com.miritec.ui.BACK_TITLE", "Add Family Member");
            startActivityForResult(i, NEW_MEMBER_PATH);

            if (!sessionStarted) {
                Metrics.startSession(this);
            }
        }
    }

    /**
     * Get things ready
     */
    private void initUI() {
        //preload photo of empty member
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.member_photo);
        // The placeholder photo is 70 by 70 pixels with rounded corners; the full-size source is
        // recycled once scaled.
        final int scale = 70;
        empty_member = Bitmap.createScaledBitmap(b, scale, scale, false);
        b.recycle();
        empty_member = Utils.getRoundedCornerBitmap(empty_member, false);

        //set up zoom controls
        findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.zoomIn();
            }
        });
        findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.zoomOut();
            }
        });

        //family members list
        LinearLayout family_members_photos = (LinearLayout) findViewById(R.id.family_members_photos);
        membersGallery = new FamilyGallery(family_members_photos, new FamilyGalleryClickListener() {
            @Override
            public void onNewMemberClick() {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), AddFamilyActivity.class);
                i.putExtra("com.miritec.ui.BACK_TITLE", "Add Family Member");
                startActivityForResult(i, NEW_MEMBER_PATH);

                Metrics.event("MemberList-AddFamilyMember");
            }

            @Override
            public void onExistingMemberClick(FamilyMember fm) {
                openFamilyMember(fm);
            }
        }, getFamilyPhotoCache());

        // wire buttons
        findViewById(R.id.checkin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreCheckinAlert.executeCheckinActivities(MainActivity.this, "S");

                Metrics.event("Topbar-Checin");
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreCheckinAlert.executeCheckinActivities(MainActivity.this, "H");

                Metrics.event("Topbar-Panic");
            }
        });
    }

    /**
     * Give the background location check some time then show the user instructions on how to get their location if it isn't found
     */
    private void doLocationServiceCheck() {
        WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = wMgr.isWifiEnabled();
        LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean isLocNetEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean isGPSEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Nothing to ask when Wi-Fi, network location and GPS are all on; no preference is read or
        // written.
        if (isWifiEnabled && isLocNetEnabled && isGPSEnabled) {
            //all is well
            return;
        }

        //look up last data we used to show dialog
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_LOCATION_CHECK, 0);

        //configuration of our services
        int lastLocState = sharedPreferences.getInt(PREF_LAST_LOCATION_STATE, 0);
        long lastCheck = sharedPreferences.getLong(PREF_LAST_LOCATION_CHECK, 0);

        // Bit mask of the three services: Wi-Fi adds 1, network location 2, GPS 4. For example,
        // Wi-Fi on, network off and GPS on gives 1 + 4 = 5. The value runs from 0 to 7, but 7
        // never gets here because the all-enabled case returned above.
        int newLocState = (isWifiEnabled ? 1 : 0)
                          + (isLocNetEnabled ? 2 : 0)
                          + (isGPSEnabled ? 4 : 0);

        // Show the dialog only if none is open and one of these holds. More than
        // LOCATION_REMINDER_TIMEOUT_LONG (14 days) has passed since the last one. Or the service
        // mask differs from the one saved and more than LOCATION_REMINDER_TIMEOUT_SHORT (7 days)
        // has passed. Or network and GPS are both off, which ignores the timers. On first run
        // lastCheck defaults to 0, so the elapsed time always exceeds the long timeout.
        if (locationCheckDialog == null
            && (
                //never showed dialog or showed it long ago
                (System.currentTimeMillis() - lastCheck > LOCATION_REMINDER_TIMEOUT_LONG) ||
                //state changed since the dialog was shown
                ((lastLocState != newLocState) && (System.currentTimeMillis() - lastCheck > LOCATION_REMINDER_TIMEOUT_SHORT))
                //network or gps is not on
                || (!isLocNetEnabled && !isGPSEnabled)
            )
            ) {
            // The field stays non-null while the dialog is open, which keeps a second dialog from
            // stacking on it.
            locationCheckDialog = new Dialog(this);
            locationCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            locationCheckDialog.getWindow().setBackgroundDrawableResource(R.drawable.translucent);
            locationCheckDialog.setContentView(R.layout.location_accuracy);

            //remember that we showed it and when
            locationCheckDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    //check current state
                    WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    boolean isWifiEnabled = wMgr.isWifiEnabled();
                    LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean isLocNetEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean isGPSEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    int newLocState = (isWifiEnabled ? 1 : 0)
                                      + (isLocNetEnabled ? 2 : 0)
                                      + (isGPSEnabled ? 4 : 0);
                    editor.putInt(PREF_LAST_LOCATION_STATE, newLocState);
                    editor.putLong(PREF_LAST_LOCATION_CHECK, System.currentTimeMillis());
                    editor.commit();

                    //remember we've closed this
                    locationCheckDialog = null;
                }
            });

            //update status symbols in dialog
            locationServiceCheckUpdate();

            //open up settings to change assets
            locationCheckDialog.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open up settings dialog depending on state
                    LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean isLocNetEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean isGPSEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // If either location provider is off, location settings open. Only when both
                    // are on does the Wi-Fi screen open.
                    if (!isLocNetEnabled || !isGPSEnabled) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        Metrics.event("LocationWarning-LocSettings");
                    }
                    else {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        Metrics.event("LocationWarning-WifiSettings");
                    }
                }
            });

            //close the dialog
            locationCheckDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationCheckDialog.dismiss();
                    v.setOnClickListener(null);
                    Metrics.event("LocationWarning-Cancel");
                }
            });
            // Nothing is shown while the activity is finishing, since the dialog would belong to a
            // window on its way out.
            if (!isFinishing()) {
                //don't show if we're on our way out the door
                Metrics.event("LocationWarning");
                locationCheckDialog.show();
            }
        }
    }

    /**
     * Update status indicators for location services options
     */
    private void locationServiceCheckUpdate() {
        if (locationCheckDialog != null) {
            WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            boolean isWifiEnabled = wMgr.isWifiEnabled();
            LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isLocNetEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGPSEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isWifiEnabled) {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_wifi)).setImageResource(R.drawable.check);
            }
            else {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_wifi)).setImageResource(R.drawable.x);
            }
            if (isLocNetEnabled) {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_networks)).setImageResource(R.drawable.check);
            }
            else {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_networks)).setImageResource(R.drawable.x);
            }
            if (isGPSEnabled) {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_gps)).setImageResource(R.drawable.check);
            }
            else {
                ((ImageView) locationCheckDialog.findViewById(R.id.img_status_gps)).setImageResource(R.drawable.x);
            }

            //update status soon, stops once the dialog is gone
            locationCheckDialog.findViewById(R.id.img_status_gps).postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationServiceCheckUpdate();
                }
            }, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        if (membersGallery != null) {
            membersGallery.hideAddMemberHint();
        }
        if (locationListener != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                unregisterReceiver(locationListener);
            }
            catch (IllegalArgumentException e) {
                // can't unregister receivers that haven't been started
            }
        }
        if (updateListener != null) {
            try {
                unregisterReceiver(updateListener);
            }
            catch (IllegalArgumentException e) {
                // can't unregister receivers that haven't been started
            }
        }
        if (zoomOutPool != null) {
            // shutdownNow drops a pending hide that would otherwise look up views of a destroyed
            // activity.
            zoomOutPool.shutdownNow();
        }
        super.onDestroy();
        Log.v(LOG_TAG, "DESTROYED");
    }

    @Override
    public void onBackPressed() {
        // Back closes an open mini profile first and only leaves the activity when none is
        // showing.
        if (miniProfileWindow != null && miniProfileWindow.isShowing()) {
            miniProfileWindow.dismiss();
            Metrics.event("MiniProfile-Back");
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        //set up button actions
        android.view.MenuItem settings = menu.findItem(R.id.btn_settings);
        //called when a menu option is selected
        settings.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, SettingsActivity.class);
                Life360ServiceInterface life360Service = getService();
                if (life360Service != null) {
                    try {
                        FamilyMember active = life360Service.getActiveFamilyMember();
                        // Without an active member the menu click is consumed and settings are not
                        // opened.
                        if (active == null) {
                            //no active family member
                            return true;
                        }
                        //put the active family member's name in the intent
                        i.putExtra("com.miritec.ui.ADMIN_NAME", active.getFullName());
                    }
                    catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not get first name", e);
                    }
                }
                startActivityForResult(i, SETTINGS_PATH);

                Metrics.event("Menu-Settings");
                return true;
            }
        });
        android.view.MenuItem help = menu.findItem(R.id.btn_help);
        //called when a menu option is selected
        help.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, HelpActivity.class);
                startActivity(i);

                Metrics.event("Menu-Help");
                return true;
            }
        });
        android.view.MenuItem add = menu.findItem(R.id.btn_add);
        //called when a menu option is selected
        add.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), AddFamilyActivity.class);
                i.putExtra("com.miritec.ui.BACK_TITLE", "Add Family Member");
                startActivityForResult(i, NEW_MEMBER_PATH);

                Metrics.event("Menu-AddFamilyMember");
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final android.view.MenuItem call = menu.findItem(R.id.btn_call);
        // The call item is hidden unless a mini profile is showing a member with a first name and
        // a phone number.
        call.setVisible(false);

        //offer to call the member shown in the mini profile
        if (miniProfileWindow != null) {
            if (miniProfileWindow.isShowing()) {
                //window is open
                String userID = miniProfileWindow.getUserID();
                if (!TextUtils.isEmpty(userID) && lifeService != null) {
                    try {
                        FamilyMember member = lifeService.getFamilyMember(userID);
                        if (member != null) {
                            final String firstName = member.getFirstName();
                            if (!TextUtils.isEmpty(firstName)) {
                                //found the member
                                call.setTitle(String.format(getString(R.string.call_family_member), firstName));
                                // The instant phone number is preferred, and the stored phone
                                // number is the fallback.
                                String phoneNum = member.getInstantPhone();
                                if (TextUtils.isEmpty(phoneNum)) {
                                    phoneNum = member.phoneNumber;
                                }
                                if (!TextUtils.isEmpty(phoneNum)) {
                                    final String finalPhone = phoneNum;
                                    call.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                                            // ACTION_CALL places the call directly, which requires
                                            // the CALL_PHONE permission.
                                            Intent i = new Intent(Intent.ACTION_CALL);
                                            String uri = "tel:" + finalPhone;
                                            i.setData(Uri.parse(uri));
                                            startActivity(i);

                                            Metrics.event("Menu-Call");
                                            return true;
                                        }
                                    });
                                    call.setVisible(true);
                                }
                            }
                        }
                    }
                    catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not get first name", e);
                    }
                }

            }
        }
        Metrics.event("Menu");
        return true;
    }

    /**
     * Show standard banner
     *
     * @param layoutID    Layout of the banner
     * @param unlessViewID If banner is open, don't show if this view is already open
     */
    private void showBanner(int layoutID, int unlessViewID) {
        // A negative unlessViewID always shows the banner. Otherwise the banner is skipped while
        // that view is already on screen. Only one banner exists at a time, because its children
        // are removed first.
        if (unlessViewID < 0 || (findViewById(unlessViewID) == null)) {
            ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
            bannerView.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutID, bannerView);

            bannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the zoom controls
     */
    private void animateShowZoomControls() {
        // The controls are only made visible when hidden and no fade-in animation has started.
        View zoomControls = findViewById(R.id.zooomControl);
        if (zoomControls.getVisibility() == View.GONE
            && (zoomFadeIn == null || !zoomFadeIn.hasStarted())) {
            zoomControls.setVisibility(View.VISIBLE);
            zoomControls.postInvalidate();
        }
    }

    /**
     * Hide zoom controls after a period of time
     */
    private void scheduleHideZoomControls() {
        // Two pool threads are created on first use. onDestroy shuts them down.
        if (zoomOutPool == null) {
            //lazy load the thread pool as we rarely need it
            zoomOutPool = new ScheduledThreadPoolExecutor(2);
        }
        // A new release cancels the pending hide so the 3 second delay restarts. cancel(false)
        // lets an already running hide finish.
        if (zoomFadeOutFuture != null && !zoomFadeOutFuture.isDone()) {
            zoomFadeOutFuture.cancel(false);
            zoomFadeOutFuture = null;
        }
        zoomFadeOutFuture = zoomOutPool.schedule(new Runnable() {
            @Override
            public void run() {
                final View zoomControls = findViewById(R.id.zooomControl);
                // The pool thread must not touch views, so hiding is posted to the UI thread.
                zoomControls.post(new Runnable() {
                    @Override
                    public void run() {
                        //hide on the UI thread
                        final View zoomControls = findViewById(R.id.zooomControl);
                        zoomControls.setVisibility(View.GONE);
                        zoomControls.postInvalidate();
                    }
                });
            }
        }, ZOOM_FADE_OUT_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Log out the user and close the activity
     */
    void logout() {
        if (lifeService != null) {
            try {
                //clear tokens
                lifeService.logout();
            }
            catch (RemoteException e) {
                //unable to log out
                Intent intent = new Intent(getPackageName() + ".service.LOGOUT");
                startService(intent);
            }
        }

        //stop update and location services
        Intent intent = new Intent(getPackageName() + ".service.LOGOUT");
        // The logout service intent is sent whether or not the remote logout succeeded.
        startService(intent);

        // While the intent carries a URI, the activity stays open so onNewIntent can still
        // exchange the code it holds.
        if (getIntent().getData() == null) {
            //close activity if we don't have a pending redirect
            finish();
        }
    }

    /**
     * Zoom to a particular user
     *
     * @param navigateOnUpdate intent carrying the pushed user ID
     * @return true if the user was found with a location
     */
    private boolean navigateToUser(Intent navigateOnUpdate) {
        boolean ret = false;
        try {
            String userID = navigateOnUpdate.getStringExtra("com.miritec.push.USER_ID");
            navigateOnUpdate.removeExtra("com.miritec.push.USER_ID");
            FamilyMember fm = lifeService.getFamilyMember(userID);
            if (fm != null && fm.getLocation() != null) {
                //show we can navigate to the user
                openFamilyMember(fm);
                ret = true;
            }
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not get family member location", e);
        }
        return ret;
    }

    /**
     * Close active mini profile
     */
    private void closeMiniProfile() {
        if (miniProfileWindow != null && miniProfileWindow.isShowing()) {
            miniProfileWindow.dismiss();
        }
        // Cleared even when the window was not showing, so the next openFamilyMember always starts
        // fresh.
        miniProfileWindow = null;
    }

    @Override
    public void tapItem(FamilyOverlayItem familyOverlayItem) {
        if (lifeService != null) {
            //load family member info
            try {
                FamilyMember member = lifeService.getFamilyMember(familyOverlayItem.getUserID());
                if (member == null) {
                    Log.e(LOG_TAG, "Selected family member for longer found");
                    mapView.updateFamilyOverlay();
                    return;
                }
                openFamilyMember(member);
            }
            catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not get family member", e);
            }
        }
    }

    /**
     * Show the mini profile window
     *
     * @param fm family member to show
     */
    private void openFamilyMember(FamilyMember fm) {
        try {
            if (miniProfileWindow != null) {
                //selected again or existing mini profile is open, remove it and open a new one
                String userID = miniProfileWindow.getUserID();
                // Tapping the member whose profile is already open does nothing.
                if (TextUtils.equals(userID, fm.getUserID())) {
                    //same item is selected again, ignore
                    return;
                }
                // A previous window that is neither showing nor timed out is kept. In that case
                // miniProfileWindow stays non-null, and no new window opens below for this member.
                if (miniProfileWindow.isShowing() || miniProfileWindow.hasOpenTimedOut()) {
                    //another item is selected, close open window and continue
                    closeMiniProfile();
                }
            }

            // True when the member is on the map. Only then is a mini profile shown; the branches
            // below handle members that are not.
            if (mapView.setSelected(fm.getUserID())) {
                //found the user, hide the zoom control so they don't interfere with the user
                findViewById(R.id.zooomControl).setVisibility(View.GONE);

                // Opens the window only when none was kept from an earlier selection.
                if (miniProfileWindow == null) {
                    //only open dialog if not open yet
                    miniProfileWindow = MiniProfileWindow.show(this, fm.getUserID(), mapView);
                    miniProfileWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // The window clears the field on its own dismissal. The null check
                            // covers closeMiniProfile having already cleared it.
                            if (miniProfileWindow != null) {
                                //stop listening to dismissals
                                miniProfileWindow.setOnDismissListener(null);
                                miniProfileWindow = null;
                            }
                        }
                    });
                }
            }
            else if (fm.getInstantUpdateStatus() == 0
                     && !fm.getUserID().equals(lifeService.getActiveFamilyMemberID())
                     && fm.odl != 2
                     && fm.getLocation() == null) {
                //prompt to locate user
                FamilyMemberNotTrackedAlert.show(this, fm);
            }
            else if (fm.getInstantUpdateStatus() == 0) {
                //show whats up with the user
                Intent i = new Intent();
                i.setClass(getApplicationContext(), MemberPreferencesActivity.class);
                i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
                startActivity(i);
            }
            else if (fm.getInstantUpdateStatus() == 2
                     || fm.getInstantUpdateStatus() == 3) {
                //instant update not accepted yet
                Intent i = new Intent();
                i.setClass(getApplicationContext(), OtherPhoneUnacceptedActivity.class);
                i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
                i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
                startActivity(i);
            }
            else if (fm.getInstantUpdateStatus() == 1) {
                //show current instant update state
                Intent i = new Intent();
                i.setClass(getApplicationContext(), OtherPhoneInstantActivity.class);
                i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
                i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
                startActivity(i);
            }
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not get family member's location", e);
        }
    }

    /**
     * Show can't connect and set up actions
     */
    private void showCantConnect() {
        // AIRPLANE_MODE_ON is 1 when on; a missing value reads as 0 (off).
        boolean isInAirplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

        if (isInAirplaneMode) {
            showBanner(R.layout.banner_airplane_mode, -1);
            //wire airplane mode screen to open settings
            View settings = findViewById(R.id.btn_settings);
            if (settings != null) {
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        startActivity(intent);
                    }
                });

            }
        }
        else {
            //no network access
            showBanner(R.layout.banner_cant_connect, -1);
            //set up try again button
            View tryAgain = findViewById(R.id.btn_try_again);
            if (tryAgain != null) {
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The banner is cleared before syncing, so a new error can show a fresh
                        // banner.
                        clearBanner(R.id.no_connection_bar);
                        try {
                            lifeService.sync();
                        }
                        catch (RemoteException e) {
                            Log.e(LOG_TAG, "Could not sync", e);
                        }
                    }
                });

            }
        }
    }

    /**
     * Hide the banner if the given view is in it
     */
    public void clearBanner(int id) {
        // The banner is cleared only if the given view is part of it, so clearing one kind leaves
        // other banners in place.
        View errorView = findViewById(id);
        if (errorView != null) {
            ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
            bannerView.removeAllViews();
            findViewById(R.id.banner).setVisibility(View.GONE);
        }
    }

    /**
     * Get account info
     */
    private class ExchangeTokenTask extends AsyncTask<String, Void, Exception> {
        /**
         * Failures are returned instead of thrown, so onPostExecute on the UI thread can react.
         * Null means the exchange succeeded.
         */
        @Override
        protected Exception doInBackground(String... strings) {
            //get account info from service
            String exchangeCode = strings[0];
            Exception ret = null;
            Log.e(LOG_TAG, "exchanging token");
            try {
                getService().exchangeToken(exchangeCode);
            }
            catch (Exception e) {
                android.util.Log.e(LOG_TAG, "Could not exchange token", e);
                ret = e;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Clearing the data keeps onServiceConnected from replaying the exchange. It also lets
            // a later logout() finish the activity again.
            getIntent().setData(null);
            // A failed exchange closes this screen and returns to the intro screen.
            if (e != null) {
                //show the login screen if we have an error
                MainActivity.this.finish();

                Intent intent = new Intent(MainActivity.this, IntroActivity.class);
                startActivity(intent);
            }

        }
    }

    /**
     * Receive broadcast from service when data is done updating
     */
    private class UpdateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_ACTION.equals(intent.getAction())) {
                //got intent we care about
                if (intent.hasExtra("com.miritec.service.UPDATE_ERROR")) {
                    //got intent we care about and there was an error
                    //didn't get update, close add member hint
                    membersGallery.hideAddMemberHint();

                    showCantConnect();
                }
                else if (intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false) ||
                         mapView == null) {
                    //force reload of data
                    try {
                        if (lifeService != null) {
                            // A null active member ID means nobody is logged in, so nothing is
                            // reloaded or opened.
                            if (lifeService.getActiveFamilyMemberID() == null) {
                                //not logged in
                                return;
                            }
                            // onReceive runs on the main thread for receivers registered without a
                            // handler. There runOnUiThread executes the block at once, so the map
                            // is opened before the overlay calls below use mapView.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mapView == null) {
                                        openMap();
                                    }
                                }
                            });
                            // Map layers follow the active member's flags, which may have changed
                            // in this update.
                            FamilyMember active = lifeService.getActiveFamilyMember();
                            if (active != null) {
                                //make sure we show this user's map layers
                                mapView.getHelpOverlay().showPolice(active.mapPolice);
                                mapView.getHelpOverlay().showFire(active.mapFire);
                                mapView.getHelpOverlay().showHospitals(active.mapHospitals);
                                mapView.getOffendersOverlay().show(active.mapOffenders);
                            }

                            //reload the family photos as we aren't sure what had changed in them
                            clearFamilyPhotoCache();

                            //redraw the family overlay
                            mapView.updateFamilyOverlay();
                            membersGallery.update(getFamilyPhotoCache());
                            clearBanner(R.id.no_connection_bar);
                        }
                    }
                    catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not get active user ID", e);
                    }
                }

                // navigateToUser removes the pushed user ID from that intent, and its result is
                // ignored here. The push extras are also removed from the current intent so the
                // jump happens only once.
                if (navigateOnUpdate != null) {
                    Log.e(LOG_TAG, "Navigate on intent");
                    navigateToUser(navigateOnUpdate);

                    if (getIntent().hasExtra("com.miritec.push.TYPE")) {
                        //remove it so we always get a 1-time actioning on it
                        getIntent().removeExtra("com.miritec.push.TYPE");
                    }
                    if (getIntent().hasExtra("com.miritec.push.USER_ID")) {
                        //remove it so we always get a 1-time actioning on it
                        getIntent().removeExtra("com.miritec.push.USER_ID");
                    }
                    navigateOnUpdate = null;
                }

                if (miniProfileWindow != null) {
                    miniProfileWindow.updateContent();
                }
            }

        }
    }

    /**
     * Receive broadcasts from service when location data is updated
     */
    private class LocationListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCATION_ACTION.equals(intent.getAction())) {
                //right intent
                if (intent.hasExtra("com.miritec.service.LOCATION_ERROR")) {
                    //got intent we care about and there was an error
                    int error = intent.getIntExtra("com.miritec.service.LOCATION_ERROR", 0);

                    // The error is a bit field. The banner appears whenever the UNAVAILABLE bits
                    // are all set, whatever other bits are present.
                    if ((error & LocationDispatch.LOCATION_ERROR_UNAVAILABLE) == LocationDispatch.LOCATION_ERROR_UNAVAILABLE) {
                        showBanner(R.layout.banner_location_failed, R.id.no_connection_bar);
                        View settings = findViewById(R.id.btn_settings);
                        settings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                    }
                }
                else if (intent.hasExtra("location")) {
                    //got intent we care about and there wasn't an error
                    Log.v(LOG_TAG, "LOCATION_CHANGED");

                    //force refresh of map if the current user
                    if (mapView != null) {
                        mapView.updateFamilyOverlay();
                    }

                    // A new location makes both the finding-location and no-location banners
                    // obsolete.
                    clearBanner(R.id.finding_location_bar);
                    clearBanner(R.id.no_location_bar);

                    //force reload of miniprofile
                    try {
                        String activeUserID = lifeService != null ? lifeService.getActiveFamilyMemberID() : null;
                        // Only a window showing the active user is refreshed on this broadcast.
                        if (miniProfileWindow != null && TextUtils.equals(activeUserID, miniProfileWindow.getUserID())) {
                            miniProfileWindow.updateContent();
                        }
                    }
                    catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not get active user ID", e);
                    }
                }
            }
        }
    }

    /**
     * Age up to which the cached family list is fresh enough to show the map
     */
    private static final long NEW_ENOUGH_THRESHOLD = 1000 * 60 * 15;

    /**
     * SharedPrefs name where we store if we've asked user about location services
     */
    private static final String PREFS_LOCATION_CHECK = "com.miritec.ui.LOCATION_CHECK_PREFS";

    /**
     * SharedPrefs key for last state of services (wifi, network, gps) when we asked the user about it
     */
    private static final String PREF_LAST_LOCATION_STATE = "com.miritec.ui.LAST_LOCATION_STATE";
    /**
     * SharedPrefs key for previous date we asked the user about location services
     */
    private static final String PREF_LAST_LOCATION_CHECK = "com.miritec.ui.LAST_LOCATION_CHECK";
    /**
     * Time out representing the least we wait to ask users to turn on their location services
     */
    private static final long LOCATION_REMINDER_TIMEOUT_SHORT = 1000 * 60 * 60 * 24 * 7; //one week
    /**
     * Timeout indicating the longest time we wait to ask for location service
     */
    private static final long LOCATION_REMINDER_TIMEOUT_LONG = 1000 * 60 * 60 * 24 * 14; //two week

}
