/*
 * Runs a background Android service that holds the signed-in user's session, an in-memory family
 * member map and the best known device location, and reports that location to a server. Bound
 * clients call into it through the ServiceInterface stub to sign in, sync, locate members and edit
 * data. Start intents whose actions end in one of the *_EXT suffixes drive timed location saves,
 * check-ins, messages and on-demand locate results through onStartCommand. Registered
 * PendingIntent listeners are told when family info or location changes. The best location is
 * persisted to a private SharedPreferences file so onCreate can restore it, and logout wipes that
 * file, the settings and the database cache.
 */
package com.miritec.android.safetymap.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.communication.http.FileUpload;
import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.communication.http.requests.Checkin;
import com.miritec.android.communication.http.requests.CheckoutGps;
import com.miritec.android.communication.http.requests.FamilyMemberEditor;
import com.miritec.android.communication.http.requests.LocalHistoryRequest;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.communication.http.requests.OnDemandLocation;
import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.data.Settings;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.database.DBCache;
import com.miritec.android.managers.InfoUpdateManager;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.push.C2DMReceiver;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.utils.CompatUtils;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state here (family, activeUserId, oauth, bestLoc) is read from binder threads, start
 * intents and broadcast receivers. The synchronized methods lock on the service instance, while
 * the listener sets and locatingTransactions are guarded by their own monitors.
 */
public class Life360Service extends Service
{
	/**
	 * A notification is identified by its tag plus its id. The locating notification uses one
	 * fixed pair, so it is a single ongoing entry that is re-posted or cancelled as a whole.
	 */
	public static final String NOTIFICATION_TAG_LOCATING = "com.miritec.service.LOCATING_NOTIFICATION";
	/**
	 * Located notifications append the user id to this prefix and share NOTIFICATION_ID_LOCATED,
	 * so each member gets a separate entry and a second result for the same member replaces the
	 * first.
	 */
	public static final String NOTIFICATION_TAG_LOCATED_PREFIX = "com.miritec.service.LOCATED.";
	public static final String NOTIFICATION_TAG_ADD_MEMBER = "com.miritec.service.ADD_MEMBER";
	public static final int NOTIFICATION_ID_LOCATING = 1000;
	public static final int NOTIFICATION_ID_LOCATED = 1001;
	public static final int NOTIFICATION_ID_ADD_MEMBER = 1002;

	/**
	 * Keys in the file returned by getServiceState. This one holds the version code of the last
	 * successful registerDevice call, and START_UPDATING compares it with the running version to
	 * decide whether to register again.
	 */
	public static final String PREF_LAST_VERSION_REG = "lastVersionReg";
	/**
	 * Push registration id read by registerDevice and locationUpdateSent; an empty value makes
	 * locationUpdateSent set push up again.
	 */
	public static final String PREF_C2DM = "c2dm";
	/**
	 * Wall-clock millis of the last completed save, set by locationUpdateSent and used by the 1.5
	 * times frequency overdue check in START_UPDATING.
	 */
	public static final String PREF_LAST_SAVED_LOCATION = "lastSavedLocation";
	public static final String PREF_BEST_LOCATION_PROVIDER = "bestLocationProvider";
	/**
	 * Latitude and longitude are stored as longs in microdegrees (for example 37.422 becomes
	 * 37422000), and restoreBestLocation divides by 1E6 to turn them back into degrees.
	 */
	public static final String PREF_BEST_LOCATION_LATITUDE = "bestLocationLatitude";
	public static final String PREF_BEST_LOCATION_LONGITUDE = "bestLocationLongitude";
	public static final String PREF_BEST_LOCATION_ACCURACY = "bestLocationAccuracy";
	public static final String PREF_BEST_LOCATION_TIME = "bestLocationTime";
	/**
	 * Compared against the current time in addLocationParams to tell whether a GPS fix was
	 * attempted within the last 90 seconds.
	 */
	public static final String PREF_LAST_GPS_START = "lastGPSStart";

	private static final String LOG_TAG="Life360Service";

	/**
	 * Extra keys shared with clients. Those below are read from incoming start intents or written
	 * into intents sent to listener PendingIntents.
	 */
	public static final String EXTRA_LOCATION_URGENT  = "com.miritec.service.LOCATION_URGENT";
	public static final String EXTRA_LOCATION_TRY_AGAIN  = "com.miritec.service.TRY_AGAIN";
	public static final String EXTRA_LOCATION_ERROR  = "com.miritec.service.LOCATION_ERROR";
	public static final String EXTRA_UPDATE_ERROR  = "com.miritec.service.UPDATE_ERROR";
	public static final String EXTRA_FAMILY = "com.miritec.service.FAMILY";
	public static final String EXTRA_FIRST_NAME = "com.miritec.service.FIRST_NAME";
	public static final String EXTRA_ACTIVE_ID = "com.miritec.service.ACTIVE_ID";
	public static final String EXTRA_USER_ID = "com.miritec.service.USER_ID";
	public static final String EXTRA_LISTENER_INTENT = "com.miritec.service.LISTENER_INTENT";
	public static final String EXTRA_LOCATING = "com.miritec.service.LOCATING";
	public static final String EXTRA_LOCATING_FAILED = "com.miritec.service.LOCATING_FAILED";
	public static final String EXTRA_FAMILY_INFO_CHANGED = "com.miritec.service.FAMILY_INFO_CHANGED";
	public static final String EXTRA_SYNC_FIRST = "com.miritec.service.SYNC_FIRST";
	public static final String EXTRA_STATUS_FAILED = "com.miritec.service.STATUS_FAILED";

	/**
	 * Action suffixes. onStartCommand matches them with endsWith, and the service builds full
	 * actions as package name plus suffix, as in the GET_FAMILY_INFO intent created in onCreate.
	 */
	public static final String REGISTER_EXT = ".service.REGISTER";
	public static final String LOGOUT_EXT = ".service.LOGOUT";
	public static final String GET_FAMILY_INFO_EXT = ".service.GET_FAMILY";
	public static final String START_UPDATING_EXT = ".service.SEND_UPDATE";
	public static final String LOCATION_UPDATE_EXT = ".service.LOCATION_UPDATE";
	public static final String REQUEST_CHECKIN_EXT = ".service.REQUEST_CHECKIN";
	public static final String CHECKIN_EXT = ".service.CHECKIN";
	public static final String PANIC_EXT = ".service.PANIC";
	public static final String USER_LOCATED_EXT = ".service.USER_LOCATED";
	public static final String LOCATION_FAILED_EXT = ".service.LOCATION_FAILED";
	public static final String SEND_MESSAGE_EXT = ".service.SEND_MESSAGE";

	/**
	 * Number of 30-second retry alarms START_UPDATING schedules while waiting for an acceptable
	 * fix. Once tryAgain reaches this value, whatever location is held is sent.
	 */
	public static final int MAX_TRY_AGAINS = 3;
	/**
	 * Message.what value that ManagerHandler turns into an onConnectionError call.
	 */
	public static final int CONNECTION_ERROR = 8;

	/**
	 * Keyed by user id in the order the member list arrived. setFamilyInCache and logout replace
	 * the whole map rather than editing it, so readers holding the old map see a consistent
	 * snapshot.
	 */
	private LinkedHashMap<String,FamilyMember> family = new LinkedHashMap<String,FamilyMember>();
	private OAuth oauth;
	private String activeUserId;

	/**
	 * Current best fix. It is replaced when a different position is chosen, has only its time and
	 * provider refreshed when the position matches, and is persisted by updateLocation.
	 */
	private MapLocation bestLoc;
	private LocationScreenReceiver locationScreenReceiver;
	private UpdateScreenReceiver updateScreenReceiver;
	private InfoUpdateManager updateMan;
	private String hostPart;

	private long lastUpdated = 0;

	/**
	 * User id to the wall-clock time a check-in was requested. checkForCheckin drops an entry once
	 * that member reports a newer status.
	 */
	private final Map<String,Long>checkinRequestTimes =  new HashMap<String, Long>();
	/**
	 * Transaction id to the listener waiting on that on-demand locate. It is paired with
	 * locatingTransactions and both are changed under the locatingTransactions lock in
	 * startLocating and updateTransactions.
	 */
	private final Map<String,PendingIntent> locatingIntents =  new HashMap<String, PendingIntent>();
	/**
	 * User id to the pending on-demand locate transaction. Its size and first key drive the text
	 * of the locating notification.
	 */
	private final Map<String,String> locatingTransactions =  new HashMap<String, String>();
	/**
	 * Listener sets. Every dispatch below removes any PendingIntent whose send throws
	 * CanceledException, so dead listeners are pruned lazily.
	 */
	private final Set<PendingIntent> updateListeners = new HashSet<PendingIntent>();
	private final Set<PendingIntent> locateListeners = new HashSet<PendingIntent>();

	private boolean instantUpdatePaid=false;
	private int instantUpdateFreeLeft=0;
	private String instantUpdatePrice=null;

	/**
	 * Created lazily by onBind or syncAndWait. It must exist before InfoUpdateManager is built,
	 * because it is handed to that constructor.
	 */
	private Handler _workerHandler = null;

	/**
	 * Binder endpoint. Each call runs on the caller's binder thread and mostly forwards to the
	 * service or builds a one-off request object, so network work blocks the caller.
	 */
	private class ServiceInterface extends Life360ServiceInterface.Stub
	{
		@Override
		public void addUpdateListener(PendingIntent pendingIntent) throws RemoteException
		{
			Life360Service.this.addUpdateListener(pendingIntent);
		}

		@Override
		public void addLocationListener(PendingIntent pendingIntent) throws RemoteException
		{
			// The whole registration holds the listener lock, so a screen-off stop or a dispatch
			// cannot run between adding the listener and pushing it the first location or error.
			synchronized (locateListeners)
			{
				locateListeners.add(pendingIntent);
                // Locating starts first and then the platform's last-known fixes are merged, which
                // may call onLocationChanged on its own before the checks below.
                LocationDispatch.startLocating(Life360Service.this, false);
				checkLocationManagerCache();
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// With both GPS and network providers off no fix can arrive, so listeners get the
				// error code from doErrorCheck instead of a location.
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&&!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					onLocationError(LocationDispatch.doErrorCheck(Life360Service.this, null));
				}
				else if(bestLoc!=null)
				{
					// Pushes the held location to every current listener, the new one included, so
					// it has something to show at once.
					onLocationChanged(bestLoc);
				}
				watchLocationScreenOn();
			}
		}

		@Override
		public void sync()
		{
			// updateMan is created in onBind, so any client bound through the service's action
			// finds it non-null.
			updateMan.sync();
		}

		@Override
		public void syncAndWait()
		{
			Life360Service.this.syncAndWait();
		}

		@Override
		public boolean isAuthorized() throws RemoteException
		{
			return Life360Service.this.isAuthorized();
		}

		@Override
		public void signin(String login, String pwd) throws RemoteException
		{
			// The result fields of SignIn are read straight after send. If sign-in fails and
			// leaves them null, signIn below ends logged out.
			SignIn signin=new SignIn(Life360Service.this);
			signin.send(login,pwd);
			signIn(signin.userId, signin.oauth);
		}

		@Override
		public String sendCreate(String login,String pwd,Map values)
		{
			SignUp signUp=new SignUp(Life360Service.this);
			// The referral source string resource is sent along with the new account, and the
			// created account is signed in at once.
			signUp.sendCreate(login,pwd, getApplicationContext().getPackageName(), getResources().getString(R.string.invite_src), values);
			signIn(signUp.userId, signUp.oauth);
			return signUp.userId;
		}

		@Override
		public void exchangeToken(String exchangeToken)
		{
			// Clears the current session before the exchange. signIn then logs out a second time,
			// which leaves nothing extra to clear.
			logout();
			SignIn signin=new SignIn(Life360Service.this);
			signin.exchangeToken(exchangeToken);
			signIn(signin.userId, signin.oauth);
		}

		/**
		 * Replaces the session. After logout, the token and user id are set, and the rest runs
		 * only when both are present.
		 */
		private void signIn(String userId, OAuth.OAuthToken token)
		{
			Life360Service.this.logout(); // clear out old stuff
			oauth.setAccessToken(token);
			activeUserId=userId;
			if(Life360Service.this.isAuthorized()) {
				// Credentials go into Settings so onCreate can restore the session after the
				// process restarts.
				Settings settings=Settings.loadSettings(Life360Service.this);
				settings.activeUserId=activeUserId;
				settings.accessToken=oauth.getAccessToken().getToken();
				settings.tokenSecret=oauth.getAccessToken().getTokenSecret();
				settings.saveSettings(Life360Service.this);
				// Order after saving: register the device with the server, set up push, start
				// periodic updates, then block on a full sync so the family map holds the new
				// user.
				Life360Service.this.registerDevice();
				C2DMReceiver.setupC2DM(Life360Service.this);
				UpdateDispatch.startUpdates(Life360Service.this, false);
				syncAndWait();
				Metrics.setUser(activeUserId);
			}
		}

		@Override
		public FamilyMember getActiveFamilyMember() {
			return Life360Service.this.getActiveFamilyMember();
		}

		@Override
		public String getActiveFamilyMemberID() {
			return Life360Service.this.getActiveFamilyMemberID();
		}

		@Override
		public FamilyMember getFamilyMember(String uid) {
			return Life360Service.this.getFamilyMember(uid);
		}

		@Override
		public List<String> getFamilyUserIDs()
		{
			// A copy, so the caller cannot change the live map's key set.
			return new ArrayList<String>(family.keySet());
		}

		@Override
		public void sendTrackingRequest(String uid,String phone) throws RemoteException
		{
			SignUp signUp=new SignUp(Life360Service.this);
			FamilyMember mem = family.get(uid);
			// Only known members can be sent a tracking request; unknown ids fail before any
			// request is built.
			if(mem==null)
				throw new IllegalArgumentException("User not found");
			// standardize the phone number
			StringBuilder phoneBuff = new StringBuilder(phone);
			// Strips every non-digit in place. After deleteCharAt the next character moves into
			// slot i, so i is stepped back to check that slot again. For example, "(555) 123-4567"
			// becomes "5551234567".
			for(int i=0;i<phoneBuff.length();i++)
			{
				if(!Character.isDigit(phoneBuff.charAt(i)))
				{
					phoneBuff.deleteCharAt(i);
					--i;
				}
			}
			// When the digits match the number already stored for instant updates, the request is
			// re-sent; otherwise a new request is sent. The number passed is the caller's
			// unstripped text in both cases.
			if(TextUtils.equals(phoneBuff.toString(),mem.instantPhone))
				signUp.resendTrackingRequest(uid,phone);
			else
				signUp.sendTrackingRequest(uid, phone);

		}

		@Override
		public void sendInvite(String userId, String email, String phone)
		{
			Life360Service.this.sendInvite(userId, email, phone);
		}

		@Override
		public void logout() {
			Life360Service.this.logout();
		}

		@Override
		public void sendStatus(String status, boolean silent)
		{
			checkLocationManagerCache();
			// An urgent SEND_UPDATE broadcast asks for a fresh location while the status is
			// checked in with the location currently held.
			Intent intent = new Intent("com.miritec.update.SEND_UPDATE");
			intent.putExtra(Life360Service.EXTRA_LOCATION_URGENT,true);
			sendBroadcast(intent);
			Checkin.send(Life360Service.this, status,null);
			// A missing active member after a check-in leads to one blocking sync. If the member
			// is still absent, the caller gets an IllegalStateException carrying the server_fail
			// text.
			if(getActiveFamilyMember()==null) // update must have failed
			{
				syncAndWait();
				if(getActiveFamilyMember()==null) // I was removed from the family
					throw new IllegalStateException(getString(R.string.server_fail));
			}
		}

		@Override
		public int getInstantUpdateFreeLeft() {
			return instantUpdateFreeLeft;
		}

		@Override
		public String getInstantUpdatePrice() {
			return instantUpdatePrice;
		}

		@Override
		public boolean isInstantUpdatePaid() {
			return instantUpdatePaid;
		}

		@Override
		public void instantUpdateUpgrade(String ccName, String cardNum, String expireMonth, String expireYear, String zip) throws RemoteException {
			SignUp signUp=new SignUp(Life360Service.this);
			signUp.instantUpdateUpgrade(ccName,cardNum,expireMonth,expireYear,zip);
		}

		@Override
		public String sendAddMember(String fullName, String email, String phone)
		{
			SignUp signUp=new SignUp(Life360Service.this);
			return signUp.sendAddMember(fullName,email,phone);
		}

		@Override
		public String[] sendAddMembers(String[] contactIds)	{
			SignUp signUp=new SignUp(Life360Service.this);
			return signUp.sendAddMembers(contactIds);
		}

		@Override
		public void editFamilyMemberValue(String userId, String key, String value) {
			FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
			memberEdit.editFamilyMemberValue(userId, key, value);
		}

		@Override
		public void editFamilyMemberValues(String userId, Map values) {
			FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
			memberEdit.editFamilyMemberValues(userId,values);
		}

		@Override
		public void deleteFamilyMember(String userId)
		{
			FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
			memberEdit.deleteFamilyMember(userId);
		}

		@Override
		public String startLocating(String userId, PendingIntent listener)
		{
			OnDemandLocation odl = new OnDemandLocation(Life360Service.this);
            // The server call happens outside the lock. Only recording the transaction is
            // serialized against updateTransactions.
            String transaction=odl.startLocating(userId);
            synchronized (locatingTransactions)
            {
                // An empty or null transaction records nothing and shows no notification, but it
                // is still returned to the caller.
                if(!TextUtils.isEmpty(transaction))
                {
                    locatingTransactions.put(userId, transaction);
                    locatingIntents.put(transaction, listener);
					updateLocatingNotification();
                }
            }
            return transaction;
		}

		@Override
		public void sendGpsCheckout(CheckoutGpsInfo info, String fmId) {
			CheckoutGps.send(Life360Service.this,info,fmId);
		}

		@Override
		public void uploadPhoto(String userId, Uri file) {
			try
			{
				// Any IOException during upload is logged and rethrown as an IllegalStateException
				// with the server_fail message.
				FileUpload upload = new FileUpload("https://www.familymaps.example/api/mobile/uploadImage", file, userId);
				upload.send(Life360Service.this);
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Could not upload", e);
				throw new IllegalStateException(getString(R.string.server_fail));
			}
		}

		@Override
		public void uploadContactPhoto(String userId, String contactId)
		{
			try
			{
				// Builds the contact's URI from its id and streams the contact photo. Every
				// exception, including a failed photo lookup, becomes the same
				// IllegalStateException.
				Uri contactIdUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactIdUri);
				FileUpload upload = new FileUpload("https://www.familymaps.example/api/mobile/uploadImage", is, userId);
				upload.send(Life360Service.this);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Could not upload", e);
				throw new IllegalStateException(getString(R.string.server_fail));
			}
		}

		@Override
		public long getLastUpdated() {
			return lastUpdated;
		}

		@Override
		public void updateAddress(String uid)
		{
			FamilyMember mem = family.get(uid);
			// Geocoding needs a point, so a member without a location or a location without a
			// point is rejected.
			if(mem==null || mem.location==null || mem.location.getPoint()==null)
				throw new IllegalStateException("Family member does not have location");
			GeocoderHelper.ensureAddress(Life360Service.this, mem.location);
		}

		@Override
		public void inviteMyself(String userId, String email) {
			SignUp signUp=new SignUp(Life360Service.this);
			signUp.inviteMyself(userId,email);
			
		}

		@Override
		public void setMemberPassword(String email, String adminPassword, String newPassword) {
			SignUp signUp=new SignUp(Life360Service.this);
			signUp.setMemberPassword(email,adminPassword,newPassword);
			
		}

		@Override
		public void changeLoginInfo(String email, String password) {
			SignIn signIn=new SignIn(Life360Service.this);
			signIn.changeLoginInfo(activeUserId,email,password);
			
		}

		@Override
		public void requestCheckin(String uid)
		{
			Checkin.requestCheckin(Life360Service.this, uid);
		}

		@Override
		public List<HistoryRecord> getHistory(String userId) {
			LocalHistoryRequest historyRequest = new LocalHistoryRequest(Life360Service.this);
			return historyRequest.getHistory(userId);
		}
	}

	/**
	 * Single stub instance returned by onBind to every client that binds with the service's
	 * action.
	 */
	private Life360ServiceInterface.Stub interfaceEndpoint = new ServiceInterface();

	/**
	 * Used as the bind action that onBind accepts and as the prefix of the state preferences file
	 * name.
	 */
	public static String getServiceFullName(Context ctx)
	{
		return ctx.getPackageName()+".service.Life360Service";
	}


	public boolean hasUpdateListeners()
	{
		return updateListeners.size()>0;
	}

	/**
	 * Runs on the thread that created it and turns CONNECTION_ERROR messages from
	 * InfoUpdateManager into listener error intents; other messages go to the default handling.
	 */
	private class ManagerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case CONNECTION_ERROR :
					onConnectionError("");
					break;
				default :
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * One intent carrying the changed flag is reused for all listeners. A canceled listener is
	 * dropped through the iterator, so removal is safe while looping.
	 */
	public void onInfoUpdate(boolean familyInfoChanged)
	{
		synchronized (updateListeners)
		{
			if(!updateListeners.isEmpty())
			{
				Iterator<PendingIntent> iter = updateListeners.iterator();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_FAMILY_INFO_CHANGED,familyInfoChanged);
				while (iter.hasNext())
				{
					PendingIntent listener = iter.next();
					try
					{
						listener.send(this, 0, intent);
					}
					catch (PendingIntent.CanceledException e)
					{
						// the intent has been canceled
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * A null location skips the save but still sends listeners an intent with no location extra.
	 * stopLocatingIfBackground relies on this to ping listeners.
	 */
	public void onLocationChanged(MapLocation loc)
	{
		// update our location here so we don't have to rely on the caller doing it
		if(loc!=null)
		{
			updateLocation(loc);
		}
		synchronized (locateListeners)
		{
			if(!locateListeners.isEmpty())
			{
				Iterator<PendingIntent> iter = locateListeners.iterator();
				Intent intent = new Intent();
				if(loc!=null)
					intent.putExtra(LocationManager.KEY_LOCATION_CHANGED,loc.getLocation());
				while (iter.hasNext())
				{
					PendingIntent listener = iter.next();
					try
					{
						listener.send(this,0,intent);
					}
					catch (PendingIntent.CanceledException e)
					{
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Sends each locate listener the error code under EXTRA_LOCATION_ERROR, pruning canceled
	 * listeners the same way as the other dispatchers.
	 */
	public void onLocationError(int locationErrorType)
	{
		synchronized (locateListeners)
		{
			if(!locateListeners.isEmpty())
			{
				Iterator<PendingIntent> iter = locateListeners.iterator();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_LOCATION_ERROR,locationErrorType);
				while (iter.hasNext())
				{
					PendingIntent listener = iter.next();
					try
					{
						listener.send(this,0,intent);
					}
					catch (PendingIntent.CanceledException e)
					{
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Sends every update listener an intent with EXTRA_UPDATE_ERROR set to true; the message text
	 * is not put in the intent.
	 */
	public void onConnectionError(String msg)
	{
		synchronized (updateListeners)
		{
			if(!updateListeners.isEmpty())
			{
				Iterator<PendingIntent> iter = updateListeners.iterator();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_UPDATE_ERROR,true);
				while (iter.hasNext())
				{
					PendingIntent listener = iter.next();
					try
					{
						listener.send(this, 0, intent);
					}
					catch (PendingIntent.CanceledException e)
					{
						// the intent has been canceled
						iter.remove();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only an intent whose action equals getServiceFullName gets the binder; any other action
		// binds to null. A successful bind also creates the handler and update manager if needed
		// and resets update scheduling.
		IBinder binder=null;
        if(getServiceFullName(this).equals(intent.getAction()))
        {
			if(_workerHandler==null)
				_workerHandler = new ManagerHandler();
			if(updateMan==null)
				updateMan = new InfoUpdateManager(this, _workerHandler);
			UpdateDispatch.resetUpdates(this);
			binder=interfaceEndpoint;
        }
		return binder;
	}

	/**
	 * Restores the session, preferring credentials in Settings and falling back to the database
	 * cache, then loads cached family members and the saved best location.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
        Log.v(LOG_TAG, "onCreate");
		Settings.createUserAgent(this);
		oauth = new OAuth();
		DBCache dbCache=new DBCache(this);
		Settings values=Settings.loadSettings(this);
		activeUserId=values.activeUserId;
		if(activeUserId!=null)
		{
			// Settings holds a user id, so its saved token and secret become the OAuth token
			// without checking the database.
			OAuth.OAuthToken token = new OAuth.OAuthToken(values.accessToken, values.tokenSecret);
			oauth.setAccessToken(token);
			Metrics.setUser(activeUserId);
		}
		else
		{
			// No user in Settings, so the session is taken from the database cache. If that yields
			// a usable token it is copied into Settings, so the next start uses the first branch.
			activeUserId=dbCache.getActiveUserID();
			if(activeUserId!=null)
			{
				oauth.setAccessToken(dbCache.getAccessToken(activeUserId));
				if(isAuthorized()) // save these early in in case of an upgrade
				{
					values.accessToken=oauth.getAccessToken().getToken();
					values.tokenSecret=oauth.getAccessToken().getTokenSecret();
					values.saveSettings(this);
					Metrics.setUser(activeUserId);
				}
			}
		}
		instantUpdatePaid=values.instantPaid;
		if(activeUserId!=null)
		{
			// The map is filled in the cache's order; the server list replaces it on the next
			// sync.
			List<FamilyMember> familyCache=dbCache.getFamily();
			for(FamilyMember mem: familyCache) {
				family.put(mem.getUserID(), mem);
			}// we are potentially on the ui thread here so don't sync unless we have to
			if(getActiveFamilyMember() == null) {
				Intent i = new Intent(getPackageName() + GET_FAMILY_INFO_EXT);
				startService(i); // delayed sync, onStart will be called shortly after this
			}
		}
		// The cache is closed before the notification and location work that follows, which does
		// not use it.
		dbCache.close();
		// At creation locatingTransactions is empty, so this cancels any locating notification
		// left from an earlier process.
		updateLocatingNotification();
		restoreBestLocation();
	}

	/**
	 * Cancels the ongoing notification when nothing is being located or nobody is signed in.
	 * Otherwise it names the member when one locate is pending, or gives a count such as "Locating
	 * 3 Family Members".
	 */
	private void updateLocatingNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(locatingTransactions.isEmpty() || !isAuthorized())
			notificationManager.cancel(NOTIFICATION_TAG_LOCATING,NOTIFICATION_ID_LOCATING);
		else if(locatingTransactions.size()>0 ) {
			String text = String.format("Locating %d Family Members",
					locatingTransactions.size());
			// The first pending user id decides who the notification opens on and which
			// transaction is passed to MainActivity.
			String userID=locatingTransactions.keySet().iterator().next();
			FamilyMember member = getFamilyMember(userID);
			// An unknown member forces one blocking sync. If the member is still unknown, no
			// notification is posted and any existing one is left as it is.
			if(member==null) {
				syncAndWait();
				member = getFamilyMember(userID);
			}
			if(member!=null) {
				if(locatingTransactions.size() == 1)
					text = "Locating "+member.getFirstName();
				Intent i=new Intent(this,MainActivity.class);
				i.putExtra(EXTRA_USER_ID, userID);
				i.putExtra(EXTRA_FIRST_NAME,member.firstName);
				i.putExtra(EXTRA_LOCATING,locatingTransactions.get(userID));
				PendingIntent pendingIntent=PendingIntent.getActivity(this,0,i, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new Notification(R.drawable.status_bar_checkin,text,System.currentTimeMillis());
				notification.setLatestEventInfo(this, "Life360", text+"...", pendingIntent);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				// The badge count is shown only for two or more pending locates: with one it is 0,
				// and with three it is 3.
				notification.number = locatingTransactions.size()<2?0:locatingTransactions.size();
				notificationManager.notify(NOTIFICATION_TAG_LOCATING, NOTIFICATION_ID_LOCATING, notification);
			}
		}
	}

	/**
	 * When CompatUtils.VER is below 5 the request is forwarded by hand, so both paths share the
	 * logic in onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if(CompatUtils.VER<5)
		{
            Log.d(LOG_TAG,"Legacy pass-through for start");
 			onStartCommand(intent, 0, startId);
		}
	}
	
	/**
	 * Dispatches on the suffix of the intent action. Every branch returns START_NOT_STICKY, so the
	 * system does not restart the service with a null intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// Without a session all location and update scheduling is stopped and the service stops
		// itself, whatever the action.
		if(!isAuthorized())
		{ // no need to do anything if we are not logged in
			UpdateDispatch.stopUpdates(this);
			LocationDispatch.stopLocating(this);
			LocationDispatch.stopPassive(this);
			stopSelf();		
		}
		else
		{
            Log.v(LOG_TAG, "Action: " + intent.getAction());
            if(intent.getAction()!=null)
            {
            	// Keeps the better of the incoming fix and bestLoc. A different position replaces
            	// bestLoc and notifies listeners; the same position that is newer only refreshes
            	// the time and provider, so age checks see it as fresh without a listener
            	// callback.
            	if(intent.getAction().endsWith(LOCATION_UPDATE_EXT))
            	{
					Location newLoc=intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
					Location chosenLoc = newLoc;
					if(bestLoc!=null) {
						chosenLoc = LocationDispatch.bestLocation(newLoc, bestLoc.getLocation());
					}
					if(chosenLoc!=null &&
							(bestLoc==null || !LocationDispatch.sameLocation(bestLoc.getLocation(),chosenLoc)) ) {
						bestLoc = new MapLocation(chosenLoc);
						onLocationChanged(bestLoc);
					}
					else if(bestLoc!=null && newLoc!=null && newLoc.getTime()>bestLoc.getLocation().getTime())
					{
						bestLoc.getLocation().setTime(newLoc.getTime());
						bestLoc.getLocation().setProvider(newLoc.getProvider());
					}
            	}
            	else if(intent.getAction().endsWith(START_UPDATING_EXT))
            	{
					SharedPreferences serviceState = Life360Service.getServiceState(Life360Service.this);
					// A missing entry defaults to 1, so a version code of 1 with no prior
					// registration does not trigger registration here.
					if(serviceState.getInt(PREF_LAST_VERSION_REG,1)!=getVersionCode())
					{
						C2DMReceiver.setupC2DM(this);
						registerDevice();
					}
					checkLocationManagerCache();
					int tryAgain = intent.getIntExtra(EXTRA_LOCATION_TRY_AGAIN, 0);
					if(bestLoc==null || !LocationDispatch.isLocationAcceptable(bestLoc.getLocation())) // didn't get a good location
            		{
                        // Sends as a complete update after three retries, or on any retry once no
                        // location check is running. For example, tryAgain 1 with the check
                        // finished sends at once instead of waiting.
                        if(tryAgain >= MAX_TRY_AGAINS // out of patience, send whatever we have
                        		|| (tryAgain>0 && !LocationDispatch.isLocationCheckRunning(this)))
                        {
							sendSaveLocation(true);
                        }
                        else // should be still looking
                        {
							Log.v(LOG_TAG,"Waiting for better location");
                            // A non-urgent request starts locating with the flag set to true, and
                            // an urgent one with it set to false; the value is passed straight
                            // through to LocationDispatch.
                            boolean urgent = intent.getBooleanExtra(EXTRA_LOCATION_URGENT, false);
							LocationDispatch.startLocating(this, !urgent);
							Settings settings = Settings.loadSettings(this);
							// An interim save is sent when urgent or overdue. For example, if
							// frequency were 600000, the last save would have to be more than
							// 900000 ms ago.
							if(urgent
									|| (System.currentTimeMillis() - serviceState.getLong(PREF_LAST_SAVED_LOCATION,0) 
											> settings.frequency*1.5))
								sendSaveLocation(false);
							// Re-fires this action in 30 seconds with tryAgain one higher. The
							// same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent,
							// so rescheduling replaces the earlier alarm instead of stacking
							// alarms.
							AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
							Intent i = new Intent(getPackageName() + Life360Service.START_UPDATING_EXT);
							i.putExtra(EXTRA_LOCATION_URGENT, urgent);
							i.putExtra(EXTRA_LOCATION_TRY_AGAIN,tryAgain+1);
							PendingIntent pendingIntent = PendingIntent.getService(this, 0, i,
									PendingIntent.FLAG_UPDATE_CURRENT);
							alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
									SystemClock.elapsedRealtime() + 30000, pendingIntent);
                        }
                    }
                    else
                    {
						// The held fix is already acceptable, so it is sent as a complete update
						// at once.
						sendSaveLocation(true);
                    }
            	}
            	else if(intent.getAction().endsWith(LOCATION_FAILED_EXT))
            	{
            		Location loc = null;
            		if(bestLoc!=null)
						loc = bestLoc.getLocation();
					onLocationError(LocationDispatch.doErrorCheck(this, loc));
					sendSaveLocation(true);
            	}
            	else if(intent.getAction().endsWith(LOGOUT_EXT))
            	{
            		// Returns before the startPassive call at the end of the branches, so passive
            		// updates stay stopped after logout.
            		logout();
            		return START_NOT_STICKY;
            	}
            	else if(intent.getAction().endsWith(REGISTER_EXT)) 
            	{
		    		registerDevice();
				}
            	else if(intent.getAction().endsWith(GET_FAMILY_INFO_EXT))
            	{
					PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_LISTENER_INTENT);
					Intent outIntent = new Intent();
					if(intent.getExtras()!=null && intent.getExtras().size()>0) {
						outIntent.putExtras(intent.getExtras());
					}
					if(family==null || intent.getBooleanExtra(EXTRA_SYNC_FIRST, true)) {
						syncAndWait();
					}
					if(family!=null) {
						outIntent.putParcelableArrayListExtra(EXTRA_FAMILY, new ArrayList<FamilyMember>(family.values()));
						outIntent.putExtra(EXTRA_ACTIVE_ID, activeUserId);
					}
					if(pendingIntent!=null) {
						try {
							pendingIntent.send(getApplicationContext(),0,outIntent);
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
            	}
            	else if(intent.getAction().endsWith(REQUEST_CHECKIN_EXT))
            	{
                    try
                    {
						// Any failure, such as a request error, is shown to the user as a long
						// toast carrying the exception message.
						String userId=intent.getStringExtra(EXTRA_USER_ID);
						Checkin.requestCheckin(this,userId);
                    }
                    catch(Exception e)
                    {
                         Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            	}
                else if(intent.getAction().endsWith(USER_LOCATED_EXT))
                {
                    // Ends the pending locate for this user. It pops the transaction, tells its
                    // listener whether it failed, refreshes the ongoing notification and then
                    // posts the per-member result.
                    String userId = intent.getStringExtra(EXTRA_USER_ID);
                    String transactionId = locatingTransactions.remove(userId);
                    if(!TextUtils.isEmpty(transactionId))
                    {
						PendingIntent listener = locatingIntents.remove(transactionId);
						if(listener!=null) {
							try {
								Intent listenIntent = new Intent();
								listenIntent.putExtra(EXTRA_LOCATING_FAILED, intent.getBooleanExtra(EXTRA_LOCATING_FAILED, false));
								listener.send(this, 0, listenIntent);
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
                    }
					updateLocatingNotification();
					// The located user must be in the family map for the result notification, so
					// an unknown id triggers a blocking sync first.
					if(getFamilyMember(userId)==null) {
						syncAndWait();
					}
					showUserLocatedNotification(userId,!intent.getBooleanExtra(EXTRA_LOCATING_FAILED, false));
                }
                else if(intent.getAction().endsWith(CHECKIN_EXT))
                {
                    try
                    {
						// Sends the check-in with status code "S" and the listener. The
						// first-request timestamp defaults to now when the intent lacks it, and an
						// IllegalStateException is only logged.
						Checkin.send(this, "S", intent.getParcelableExtra(EXTRA_LISTENER_INTENT),
								intent.getLongExtra(Checkin.EXTRA_FIRST_REQUEST_TIMESTAMP, System.currentTimeMillis()));
                    } catch (IllegalStateException e)
                    {
					    Log.e(LOG_TAG, "Check in failed", e);
                    }
            	}
            	else if(intent.getAction().endsWith(PANIC_EXT))
                {
		    		try
					{
						// Same path as CHECKIN but with status code "H".
						Checkin.send(this, "H", intent.getParcelableExtra(EXTRA_LISTENER_INTENT),
								intent.getLongExtra(Checkin.EXTRA_FIRST_REQUEST_TIMESTAMP, System.currentTimeMillis()));
					} catch (IllegalStateException e)
					{
						Log.e(LOG_TAG, "Panic failed", e);
					}
            	}
            	else if(intent.getAction().endsWith(SEND_MESSAGE_EXT))
            	{
					// Posts a message with the current device parameters. Receiver ids, when
					// given, are sent as a JSON array string. A response whose Status is not
					// "200", or any I/O or JSON error, sets EXTRA_STATUS_FAILED in the reply.
					HttpRunner.Bean bean = new HttpRunner.Bean();
					bean.setMethod("POST");
					bean.setUrl(URLs.URL_POST_SENDMESSAGE);
					bean.addParam("message", intent.getStringExtra("com.miritec.service.MESSAGE"));
					if(intent.hasExtra("com.miritec.service.RECEIVER_IDS"))
						bean.addParam("receiverIds", new JSONArray(intent.getStringArrayListExtra("com.miritec.service.RECEIVER_IDS")).toString());
					addLocationParams(bean);
					oauth.addOAuthParams(bean);
					Intent outIntent = new Intent();
					try {
						if(!new JSONObject(HttpRunner.newInstance(this).execute(bean)).getString("Status").equals("200"))
							outIntent.putExtra(EXTRA_STATUS_FAILED, true);
					} catch (IOException | JSONException e) {
						Log.e(LOG_TAG, "Message failed", e);
						outIntent.putExtra(EXTRA_STATUS_FAILED, true);
					}
					PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_LISTENER_INTENT);
					if(pendingIntent!=null) {
						try {
							pendingIntent.send(this, 0, outIntent);
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
            	}
            	// Runs after every branch except logout, including actions that match no suffix,
            	// so passive location listening is kept on while signed in.
            	LocationDispatch.startPassive(this);
            }
		}		
		return START_NOT_STICKY;
	}
	
	/**
	 * Unregisters both screen receivers and stops the update manager if it was ever created.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseLocationScreenOn();
		releaseUpdateScreenOn();
		if(updateMan!=null)
			updateMan.stop();
		Log.v(LOG_TAG,"DESTROYED");
	}

	/**
	 * Merges the platform's last-known network and GPS fixes with bestLoc. The same position only
	 * updates the time and provider; a different one replaces bestLoc and notifies listeners.
	 */
	private void checkLocationManagerCache()
	{
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        Location lastNetLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location bestLast = LocationDispatch.bestLocation(lastNetLoc, lastGpsLoc);

		if(bestLast!=null) {
			if(bestLoc!=null) {
				bestLast = LocationDispatch.bestLocation(bestLast, bestLoc.getLocation());
			}
			if(bestLoc!=null && LocationDispatch.sameLocation(bestLoc.getLocation(),bestLast))
			{ // sometimes the GPS will update the gps provider last location without changing lat or lon
                if(bestLast.getTime()>bestLoc.getLocation().getTime())
                {
                    bestLoc.getLocation().setTime(bestLast.getTime());
                    bestLoc.getLocation().setProvider(bestLast.getProvider());
                }
			}
			else
			{
				bestLoc=new MapLocation(bestLast);
				onLocationChanged(bestLoc); // use it
			}
		}
	}

	/**
	 * Rebuilds bestLoc from the state file only when all five values are present; each missing
	 * value reads back as the -1 default and stops the restore. The stored microdegrees are
	 * divided by 1E6.
	 */
	private synchronized void restoreBestLocation()
	{
		SharedPreferences savedState = getServiceState(this);
		if(savedState!=null)
		{
            String bestLocSrc = savedState.getString(PREF_BEST_LOCATION_PROVIDER,null);
            if(bestLocSrc!=null)
            {
                long lat = savedState.getLong(PREF_BEST_LOCATION_LATITUDE,-1);
                if(lat!=-1)
                {
                    long lon = savedState.getLong(PREF_BEST_LOCATION_LONGITUDE,-1);
                    if(lon!=-1)
                    {
                        float acc = savedState.getFloat(PREF_BEST_LOCATION_ACCURACY,-1);
                        if(acc!=-1)
                        {
                            long time = savedState.getLong(PREF_BEST_LOCATION_TIME,-1);
                            if(time!=-1)
                            {
                                Location newLoc = new Location(bestLocSrc); 
                                newLoc.setLatitude(lat/1E6);
                                newLoc.setLongitude(lon/1E6);
                                newLoc.setAccuracy(acc);
                                newLoc.setTime(time);
                                bestLoc=new MapLocation(newLoc);
                            }
                        }
                    }
                }
            }
		}
	}

	/**
	 * Private preferences file named after the service's full name plus ".STATE", holding
	 * location, registration and timing state.
	 */
	public static SharedPreferences getServiceState(Context context)
	{
		return context.getSharedPreferences(getServiceFullName(context)+".STATE", Context.MODE_PRIVATE);
	}
		
	/**
	 * The in-memory check needs a user id, an OAuth object and a token. The static overload below
	 * reads the saved settings instead, for callers that have no service instance.
	 */
	public synchronized boolean isAuthorized()
	{
		return activeUserId!=null
				&& oauth!=null
				&& oauth.getAccessToken()!=null;
	}

	/**
	 * Requires both the saved token and the user id to be non-empty, so an empty string counts as
	 * signed out.
	 */
	public static boolean isAuthorized(Context context)
	{
		Settings settings = Settings.loadSettings(context);
		return !TextUtils.isEmpty(settings.accessToken)
				&& !TextUtils.isEmpty(settings.activeUserId);
	}
	
	/**
	 * Clears the user, family, caches, token, settings and state file, then stops location,
	 * updates and push. Listeners are then told the family changed, the locating notification is
	 * cleared and the widget is asked to refresh.
	 */
	public synchronized void logout()
	{
		activeUserId=null;
		family=new LinkedHashMap<String,FamilyMember>();
		DBCache dbCache=new DBCache(this);
		dbCache.clearUserCache();
		dbCache.clearFamilyCache();
		dbCache.close();
		if(oauth!=null)
			oauth.resetOAuthValues();
		Settings.deleteSettings(this);
		SharedPreferences prefs = getServiceState(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		LocationDispatch.stopLocating(this);
		LocationDispatch.stopPassive(this);
		UpdateDispatch.stopUpdates(this);
		C2DMReceiver.unregister(this);
		onInfoUpdate(true);
		updateLocatingNotification();
		Intent intent = new Intent("com.miritec.widget.UPDATE_FAMILY");
        sendBroadcast(intent);
		// activeUserId is already null here, so metrics are given a null user.
		Metrics.setUser(activeUserId);
	}
	
	/**
	 * Adopts and persists the location only while a user id is set; with no user it does nothing,
	 * and bestLoc is left as it was.
	 */
	public synchronized void updateLocation(MapLocation newLoc)
	{
		if(activeUserId!=null)
		{
			bestLoc = newLoc;
			SharedPreferences serviceState = getServiceState(Life360Service.this);
			SharedPreferences.Editor stateEdit=serviceState.edit();
			stateEdit.putLong(PREF_BEST_LOCATION_LATITUDE, bestLoc.getLatitudeE6()); 
			stateEdit.putLong(PREF_BEST_LOCATION_LONGITUDE, bestLoc.getLongitudeE6()); 
			stateEdit.putFloat(PREF_BEST_LOCATION_ACCURACY, (float)bestLoc.getAccuracy());
	        stateEdit.putLong(PREF_BEST_LOCATION_TIME, bestLoc.getLocation().getTime());
	        stateEdit.putString(PREF_BEST_LOCATION_PROVIDER, bestLoc.getLocation().getProvider());
	        stateEdit.commit();
	        // The active member shares the same MapLocation object as bestLoc, so later in-place
	        // time updates show on the member too.
	        if(isAuthorized())
	        {
				FamilyMember activeMember = getActiveFamilyMember();
				if(activeMember != null)
					activeMember.location = bestLoc; // just supply the same location for now
			}
		}
	}
	
	public FamilyMember getActiveFamilyMember()
	{
		FamilyMember member = null;
		if(activeUserId!=null)
			member = getFamilyMember(activeUserId);
		else
			Log.e(LOG_TAG, "User is null");
		return member;
	}
	
	/**
	 * Writes the server's member list to the database, deletes cached members no longer listed and
	 * removes local photos whose link changed, then installs the list in memory. A save failure
	 * clears the family cache and carries on.
	 */
	public synchronized void updateMembers(List<FamilyMember> members)
	{
		if(activeUserId==null)
			throw new IllegalStateException("No user logged in");
		DBCache dbCache=new DBCache(this);
		try
		{
			Map<String,FamilyMember> newMembers=new HashMap<String, FamilyMember>();
			for(FamilyMember fm : members) {
				newMembers.put(fm.uid,fm);
				try {
					dbCache.saveFamilyMember(fm);
				}
				catch (Exception e) {
					try
					{
						dbCache.clearFamilyCache();
					}
					catch(Exception e2)
					{
						Log.e(LOG_TAG,"Could not update cache",e2);
					}
				}
			}
			for(FamilyMember inCache : family.values()) {
				if(!newMembers.containsKey(inCache.uid)) {
					try {
						dbCache.deleteFamilyMember(inCache.uid);
					}
					catch (Exception e) {
						// A failed delete clears the whole family cache and returns before
						// setFamilyInCache, so the in-memory family keeps its previous contents.
						dbCache.clearFamilyCache();
						return;
					}
				}
				else {
					String oldPicURL=inCache.photoLink;
					String newPicURL=newMembers.get(inCache.uid).photoLink;
					if(!TextUtils.equals(oldPicURL,newPicURL)) {
						// Deleting the cached file when the photo link differs makes the next
						// display fetch the new picture.
						File file=FileProvider.getPhotoFile(this,inCache.uid); // delete the local file so it gets redownloaded later
						file.delete();
					}
				}
			}
			setFamilyInCache(members);
		}
		finally
		{
			dbCache.close();
		}
	}

	/**
	 * Builds the new map in server order and keeps the active user's known location on the fresh
	 * object. Each member is checked for an answered check-in. If the active user is absent the
	 * service logs out instead of installing the map.
	 */
	private synchronized void setFamilyInCache(List<FamilyMember> members)
	{
		LinkedHashMap<String,FamilyMember> newFamily = new LinkedHashMap<String, FamilyMember>();
		boolean currUserFound=false;
		for(FamilyMember fm : members)
		{
			if(fm.uid.equals(activeUserId))
			{
				currUserFound=true;
				FamilyMember currentActive=getActiveFamilyMember();
				if(currentActive!=null)
					fm.location = currentActive.location; // keep the location already known for the active user
			}
			newFamily.put(fm.uid, fm);	
			checkForCheckin(fm);
		}
		if(!currUserFound)
		{
			logout(); // I was removed from the family, just log out
			return;
		}
		family=newFamily;
		// Called after the swap, so the add-member check counts the new family.
		updateAddMemberNotification();
	}

	public boolean isInstantUpdatePaid() {
		return instantUpdatePaid;
	}

	/**
	 * Only the paid flag is saved to Settings; the free count and price live in memory and reset
	 * when the process restarts.
	 */
	public void setInstantUpdatePaid(boolean instantUpdatePaid) {
		this.instantUpdatePaid = instantUpdatePaid;
		Settings values=Settings.loadSettings(this);
		values.instantPaid=instantUpdatePaid;
		values.saveSettings(this);
	}

	public int getInstantUpdateFreeLeft() {
		return instantUpdateFreeLeft;
	}

	public void setInstantUpdateFreeLeft(int instantUpdateFreeLeft) {
		this.instantUpdateFreeLeft = instantUpdateFreeLeft;
	}

	public String getInstantUpdatePrice() {
		return instantUpdatePrice;
	}

	public void setInstantUpdatePrice(String instantUpdatePrice) {
		this.instantUpdatePrice = instantUpdatePrice;
	}

	
	public OAuth getOAuth()
	{
		return oauth;
	}

	public String getActiveFamilyMemberID()
	{
		return activeUserId;
	}

	public List<FamilyMember> getFamilyMembers()
	{
		return new ArrayList<FamilyMember>(family.values());
	}
	
	public void sendInvite(String userId,String email,String phone)
	{
		SignUp signUp=new SignUp(Life360Service.this);	
		signUp.sendInvite(userId,email,phone);
	}
	
	public FamilyMember getFamilyMember(String userId)
	{
		return family.get(userId);
	}

	/**
	 * Registers this device with the server when signed in, sending carrier, app and device
	 * details, the push id and OAuth parameters. Only a request that completes without IOException
	 * records the current version code, so a failed attempt is retried on the next START_UPDATING.
	 */
	public void registerDevice()
	{
		if(isAuthorized())
		{
		    HttpRunner.Bean bean = new HttpRunner.Bean();
		    bean.setMethod("POST");
		    bean.setUrl("/api/mobile/registerDevice");                       
		    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// The operator code is preferred; when it is empty the operator name is used, and the
			// parameter is left out if both are empty. The SIM operator works the same way.
			String networkOp = tm.getNetworkOperator();
			if(TextUtils.isEmpty(networkOp))
				networkOp=tm.getNetworkOperatorName();
			if(!TextUtils.isEmpty(networkOp))
				bean.addParam("no",networkOp);
		    String simOp = tm.getSimOperator();
			if(TextUtils.isEmpty(simOp))
				simOp=tm.getSimOperatorName();
			if(!TextUtils.isEmpty(simOp))
		    	bean.addParam("so",simOp);
		    String device_token = tm.getLine1Number(); //Phone number	
			String app_id = getPackageName();
			bean.addParam("app_id", app_id);
		    try
		    {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(app_id, 0);
		    	bean.addParam("app_version", pi.versionName);
		    }
		    catch (PackageManager.NameNotFoundException e)
		    {
				Log.e(LOG_TAG, "Could not get app version",e);
		    }
	    	bean.addParam("device_udid", android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)); //Gets specific device ID
			bean.addParam("device_token",device_token);
			bean.addParam("device_type","android");
			bean.addParam("device_name", Build.DEVICE);		
			bean.addParam("device_model", Build.MODEL);		
			bean.addParam("device_version", Build.VERSION.RELEASE);
			SharedPreferences serviceState = getServiceState(Life360Service.this);
			String c2dm = serviceState.getString(PREF_C2DM,null);
			if(!TextUtils.isEmpty(c2dm))
			    bean.addParam("c2dm_reg", c2dm);
			bean.addParam("status", "A");
		    
		    oauth.addOAuthParams(bean);
		    bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		    bean.setCookie(false);
		    HttpRunner httpRunner = HttpRunner.newInstance(this);
		    try 
		    { 
		        httpRunner.execute(bean);
		    	SharedPreferences.Editor serviceEdit = serviceState.edit();
		    	serviceEdit.putInt(PREF_LAST_VERSION_REG, getVersionCode());
		        serviceEdit.commit();
		    }
		    catch (IOException e)
		    { 
		        Log.e(LOG_TAG, "Could not register device.", e);
		    }
		}
	}
	
	public void setHostPart(String hostPart)
	{
		this.hostPart=hostPart;
	}
	
	public String getHostPart()
	{
		return hostPart;
	}

	public void setLastUpdated(long lastUpdated)
	{
		this.lastUpdated=lastUpdated;
	}

	/**
	 * Pings locate listeners with a location-less intent, then stops active locating when nobody
	 * is listening or the screen is off.
	 */
	private void stopLocatingIfBackground()
	{
		synchronized (locateListeners)
		{
			PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            onLocationChanged(null);
			if(locateListeners.isEmpty()||!powerManager.isScreenOn())
				LocationDispatch.stopLocating(this);
		}
	}
	
	/**
	 * Posts the current location bundle to the server. A 401 status logs out and returns at once.
	 * Any other status counts as sent, and when the location is complete it also records the save
	 * and ends the retry chain.
	 */
	private void sendSaveLocation(boolean locationComplete)
    {
		Log.v(LOG_TAG, "Send save location: "+locationComplete);
		stopLocatingIfBackground();
        if(isAuthorized())
        {
			HttpRunner runner = HttpRunner.newInstance(this);
			HttpRunner.Bean bean = new HttpRunner.Bean();
        	bean.setUrl("/api/mobile/saveLocation");
                bean.setMethod("POST");
    		    oauth.addOAuthParams(bean);
			addLocationParams(bean);
			String raw;
			try
			{
				raw=runner.execute(bean);
				JSONObject response= new JSONObject(raw);
				int status=response.getInt("Status");
				if(status==401)
				{
					logout();
					return;
				}
				else
				{
					if(locationComplete)
						locationUpdateSent();
					Intent intent = new Intent("com.miritec.update.UPDATE_SENT");
					sendBroadcast(intent);
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Could not send location",e);
				Intent intent = new Intent("com.miritec.update.UPDATE_FAILED");
				sendBroadcast(intent);
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Could not send location",e);
				Intent intent = new Intent("com.miritec.update.UPDATE_FAILED");
				sendBroadcast(intent);
			}
			try
            {
                // Polls pending on-demand locates after every save attempt that did not end in
                // logout. Any failure is logged so it cannot escape into the caller.
                updateTransactions();
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG,"Could not update transactions",e);
            }
        }
    }
	
	public void checkinRequested(String userId)
	{
		checkinRequestTimes.put(userId, System.currentTimeMillis());
	}
	
	/**
	 * The request is answered once the member's statusUpdatedTime is later than the request time,
	 * and then its notification is cleared. Members with no pending request are skipped.
	 */
	private void checkForCheckin(FamilyMember member)
	{
		Long date = checkinRequestTimes.get(member.uid);
		if(date!=null && member.statusUpdatedTime>date)
		{
			checkinRequestTimes.remove(member.uid);
			Checkin.clearRequestNotification(this,member.uid);
		}
	}

	/**
	 * Adds the device context to a request: cell id, foreground and screen state, battery,
	 * network, update frequency, build number, provider states and, when a fix is held, its
	 * coordinates, accuracy, type and age.
	 */
	public void addLocationParams(HttpRunner.Bean bean)
	{
		TelephonyManager telephoneMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephoneMan!=null)
		{
			CellLocation cellLoc = telephoneMan.getCellLocation();
			if(cellLoc instanceof CdmaCellLocation)
			{
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLoc;
				// CDMA cells are encoded as system, network and base station ids joined by dots;
				// GSM cells as LAC and cell id, for example "1234.5678".
				bean.addParam("cell", cdmaCellLocation.getSystemId()+"."+cdmaCellLocation.getNetworkId()+"."+cdmaCellLocation.getBaseStationId());
			}
			else if(cellLoc instanceof GsmCellLocation)
			{
				GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLoc;
				bean.addParam("cell", gsmCellLocation.getLac()+"."+gsmCellLocation.getCid());
			}
		}
		
		// "fore" is 1 while any update listener is registered.
		bean.addParam("fore", hasUpdateListeners()?"1":"0");
		
		PowerManager powerManager = (PowerManager)getSystemService(Service.POWER_SERVICE);
		bean.addParam("awake", powerManager.isScreenOn()?"1":"0");
		
		int batLevel=-1;
		// Passing a null receiver returns the last sticky battery intent without registering
		// anything.
		Intent batIntent=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batIntent != null)
        { 
        	if(batIntent.hasExtra(BatteryManager.EXTRA_LEVEL))
        	{
        		batLevel=batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        		if(batIntent.hasExtra(BatteryManager.EXTRA_SCALE))
        		{
        			int batScale=batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        			// Levels on a scale other than 100 are turned into a percentage; for example,
        			// level 150 on scale 200 gives 0.75, which becomes 75. A missing scale is
        			// treated as 100.
        			if(batScale!=100)
        			{
        				float percent = (float)batLevel/(float)batScale;
        				batLevel = (int)((percent)*100.0); // convert to integer percentage
        			}
        		}
        		// A negative level means no usable reading, and "batt" is left out.
        		if(batLevel>=0)
        			bean.addParam("batt", Integer.toString(batLevel));
        	}
        	
        	if(batIntent.hasExtra(BatteryManager.EXTRA_STATUS))
    		{
    			int batStatus=batIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    			bean.addParam("charge", batStatus==BatteryManager.BATTERY_STATUS_CHARGING?"1":"0");
    		}
        }

		ConnectivityManager connectMan = (ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
        if(connectMan!=null)
        {
            NetworkInfo activeInfo = connectMan.getActiveNetworkInfo();
            if(activeInfo!=null) 
            {
            	String type = activeInfo.getTypeName();
            	if(!TextUtils.isEmpty(type))
                	bean.addParam("nettype", type);
            	// The access point BSSID is sent only when the active network is Wi-Fi.
            	if(activeInfo.getType()==ConnectivityManager.TYPE_WIFI) 
   				{
                    WifiInfo winfo = wifiManager.getConnectionInfo();
                    if(winfo!=null) 
                    {
                    	String bssid=winfo.getBSSID();
                    	if(!TextUtils.isEmpty(bssid))
                    		bean.addParam("wssid", bssid);
                    }
       			}
            }
        }
        if(wifiManager!=null)
        {
        	bean.addParam("wifion", wifiManager.isWifiEnabled()?"1":"0");
        }
		Settings settings = Settings.loadSettings(this);
		bean.addParam("freq", Integer.toString(settings.frequency));
		try
		{
			// The build number is left out when the package info cannot be read.
			bean.addParam("build", Integer.toString(getPackageManager().getPackageInfo(getPackageName(),0).versionCode));
		}
		catch (PackageManager.NameNotFoundException e)
		{}

        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        bean.addParam("gpson", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?"1":"0");
        bean.addParam("netlocon", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)?"1":"0");
        
 		if(bestLoc!=null && bestLoc.getLocation()!=null)
		{
			bean.addParam("lat",Double.toString(bestLoc.getLocation().getLatitude()));
			bean.addParam("lon",Double.toString(bestLoc.getLocation().getLongitude()));
			bean.addParam("accuracy", Double.toString(bestLoc.getAccuracy()));
			// A provider other than GPS or network adds no "loctype" but still gets coordinates
			// and "locage".
			if(bestLoc.getLocation().getProvider().equals(LocationManager.GPS_PROVIDER))
				bean.addParam("loctype", "gps");
			else if(bestLoc.getLocation().getProvider().equals(LocationManager.NETWORK_PROVIDER))
			{
				bean.addParam("loctype", "net");
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    SharedPreferences serviceState = getServiceState(Life360Service.this);
                    Location lastGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // For a network fix with GPS enabled, this reports whether GPS produced a fix
                    // within the last 90 seconds, whether it was only started in that window, or
                    // neither.
                    if(lastGPS!=null && (System.currentTimeMillis()-lastGPS.getTime())<=90000L)
                        bean.addParam("gpstried", "2"); // tried and succeeded
                    else if((System.currentTimeMillis()-serviceState.getLong(PREF_LAST_GPS_START, 0))<=90000.0)
                        bean.addParam("gpstried", "1"); // tried and failed
                    else
                        bean.addParam("gpstried", "0"); // never tried
                }
			}
           	// Age of the fix in milliseconds at the time of sending.
           	bean.addParam("locage",Long.toString(System.currentTimeMillis() - bestLoc.getLocation().getTime()));		
		}		
	}
    
    /**
     * Records the completed save, then copies bestLoc and its time onto the active member and
     * writes that member to the database. It stops background locating and cancels any pending
     * retry alarm.
     */
    public void locationUpdateSent()
    {
    	SharedPreferences serviceState = getServiceState(Life360Service.this);
        SharedPreferences.Editor stateEdit=serviceState.edit();
        stateEdit.putLong(PREF_LAST_SAVED_LOCATION, System.currentTimeMillis());
        stateEdit.commit();
        
        FamilyMember familyMember=getActiveFamilyMember();
		if(familyMember!=null)
		{
            if(bestLoc!=null)
            {
                familyMember.locationUpdatedTime = bestLoc.getLocation().getTime();
                familyMember.location = bestLoc;
            }
			DBCache dbCache = new DBCache(this);
			dbCache.saveFamilyMember(familyMember);
			dbCache.close();
		}
			
		stopLocatingIfBackground();
		
    	Intent i = new Intent(getPackageName() + Life360Service.START_UPDATING_EXT);
        // FLAG_NO_CREATE returns null when no matching retry PendingIntent exists, so the cancel
        // runs only when START_UPDATING left an alarm pending.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent!=null)
        {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        // Push is set up again whenever no registration id has been stored.
        if(TextUtils.isEmpty(serviceState.getString(Life360Service.PREF_C2DM, null)))
        	C2DMReceiver.setupC2DM(this);
    }
    
    /**
     * On screen-on it re-sends bestLoc and restarts locating if anyone is listening; on any other
     * received action (screen-off) it stops locating when no listener remains or the screen is
     * off.
     */
    private class LocationScreenReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent)
		{
            if ( Intent.ACTION_SCREEN_ON.equals(intent.getAction()) )
            {// when the screen comes back on be sure to start looking for location again
            	if(bestLoc!=null)
            		Life360Service.this.onLocationChanged(bestLoc); 
            	synchronized (locateListeners)
    			{
            		if(!locateListeners.isEmpty())
					{
						Log.v(LOG_TAG, "Screen on restarting location");
	            		LocationDispatch.startLocating(context, false);
					}
    			}
            }
            else
            {
            	// save some power by not looking for GPS data when the screen is off
            	stopLocatingIfBackground();	
            }			
		}
    }
    
    /**
     * On screen-on it sends update listeners a refresh and restarts the update manager if any are
     * registered. It does nothing before updateMan exists.
     */
    private class UpdateScreenReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
            if ( Intent.ACTION_SCREEN_ON.equals(intent.getAction() ))
            {
            	if(updateMan!=null)
            	{
                	Life360Service.this.onInfoUpdate(false);
                	synchronized (updateListeners)
        			{
	            		if(!updateListeners.isEmpty())
						{
							Log.v(LOG_TAG, "Screen on restarting updates");
	                		updateMan.start();
						}
        			}
            	}
            }			
		}
    	
    }
    
    /**
     * One receiver instance handles both screen on and screen off. The null check keeps it from
     * being registered twice, and releaseLocationScreenOn undoes it.
     */
    private void watchLocationScreenOn()
    {
		if(locationScreenReceiver==null)
		{
		    locationScreenReceiver = new LocationScreenReceiver();
	        IntentFilter screenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        registerReceiver(locationScreenReceiver, screenOn);
	        IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	        registerReceiver(locationScreenReceiver, screenOff);
		}
    }
    
    private void watchUpdateScreenOn()
    {
		if(updateScreenReceiver==null)
		{
	        IntentFilter screenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        updateScreenReceiver = new UpdateScreenReceiver();
	        registerReceiver(updateScreenReceiver, screenOn);
	
		}
    }
    
    private void releaseLocationScreenOn()
    {
		if(locationScreenReceiver!=null)
		{
			unregisterReceiver(locationScreenReceiver);
			locationScreenReceiver=null;
		}
    }
    
    private void releaseUpdateScreenOn()
    {
		if(updateScreenReceiver!=null)
		{
			unregisterReceiver(updateScreenReceiver);
			updateScreenReceiver=null;
		}
    }
    
    /**
     * A new listener gets an immediate family update if members are known, then the update manager
     * is started if idle. updateMan must already exist, which onBind ensures for bound callers.
     */
    private void addUpdateListener(PendingIntent pendingIntent)
    {
		synchronized (updateListeners)
		{
			updateListeners.add(pendingIntent);
			if(family!=null && family.size()>0)
				onInfoUpdate(true);
		}
		if(!updateMan.isRunning())
			updateMan.start();
		watchUpdateScreenOn();
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    private int getVersionCode()
    {
    	int code = 0;
		try
		{
			code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
    	return code;
    }
    
    /**
     * Creates the handler and manager on first use, blocks until the manager's sync returns, then
     * broadcasts the family and active id for the widget.
     */
    public void syncAndWait()
    {
		if(_workerHandler==null)
		{
			_workerHandler = new ManagerHandler();
		}
		if(updateMan==null)
			updateMan = new InfoUpdateManager(Life360Service.this, _workerHandler);
		updateMan.syncAndWait();
		Intent intent = new Intent("com.miritec.widget.UPDATE_FAMILY");
		intent.putExtra(EXTRA_ACTIVE_ID,activeUserId);
		intent.putParcelableArrayListExtra(EXTRA_FAMILY,new ArrayList<FamilyMember>(family.values()));
		sendBroadcast(intent);
    }

	private void updateAddMemberNotification()
	{
		Settings settings = Settings.loadSettings(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Shown at most once ever: the saved flag blocks it after the first time. It is cancelled
		// as soon as the family has two or more members.
		if(family.size()<2 && !settings.addMemberNoteShown)
		{ // if I have only one member show a message asking to add someone
			String text = "Add a member to see their location & status";
			Notification notification = new Notification(R.drawable.status_bar_checkin,null,0);
			notification.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_AUTO_CANCEL;
			Intent i = new Intent(this,MainActivity.class);
			PendingIntent pendingIntent=PendingIntent.getActivity(this,0,i,PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, "Life360", text, pendingIntent);
			settings.addMemberNoteShown = true;
			settings.saveSettings(this);
			notificationManager.notify(NOTIFICATION_TAG_ADD_MEMBER, NOTIFICATION_ID_ADD_MEMBER, notification);
		}
		else
		{
			notificationManager.cancel(NOTIFICATION_TAG_ADD_MEMBER,NOTIFICATION_ID_ADD_MEMBER);
		}
	}

	/**
	 * Posts a per-member result notification that opens the success or could-not-locate screen.
	 * Unknown or empty ids post nothing.
	 */
	private void showUserLocatedNotification(String userId, boolean locationAvail)
	{
		if(!TextUtils.isEmpty(userId))
		{
			FamilyMember member = getFamilyMember(userId);
			if(member != null)
			{
				PendingIntent pendingOpen;
				if(locationAvail)
				{
					// A successful locate syncs first so the member's new location is loaded
					// before the success screen can open.
					syncAndWait();
					Intent locatedIntent = new Intent(this,OtherPhoneSuccessAlert.class);
					locatedIntent.putExtra("com.miritec.ui.USER_ID",userId);
					pendingOpen= PendingIntent.getActivity(this,0,locatedIntent,
											PendingIntent.FLAG_CANCEL_CURRENT);
				}
				else
				{
					Intent i=new Intent(this,CouldNotLocateAlert.class);
					i.putExtra("com.miritec.ui.ODL_APP",member.odl==2);
					i.putExtra("com.miritec.ui.USER_ID",userId);
					i.putExtra("com.miritec.ui.FIRST_NAME",member.firstName);
					pendingOpen=PendingIntent.getActivity(this,0,i,
									PendingIntent.FLAG_CANCEL_CURRENT);
				}
				String text = member.getFirstName()+(locationAvail?" has been located":" could not be located");
				Notification notification = new Notification(R.drawable.status_bar_checkin,text,System.currentTimeMillis());
				notification.setLatestEventInfo(this, "Life360", text, pendingOpen);
				notification.defaults = Notification.DEFAULT_ALL;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(NOTIFICATION_TAG_LOCATED_PREFIX+userId, NOTIFICATION_ID_LOCATED, notification);
				syncAndWait();
			}
		}
	}

    /**
     * Polls every pending transaction under the lock. Any status other than STATUS_LOCATING
     * finishes it: the listener is told whether it failed, the matching user entry is removed and
     * notified, and the ongoing notification is refreshed.
     */
    public void updateTransactions()
    {
        synchronized (locatingTransactions)
        {
            OnDemandLocation onDemandLocation = null;
            // Iterates over a copy of the ids, because finished transactions are removed from
            // locatingIntents inside the loop.
            List<String> ids = new ArrayList<String>(locatingIntents.keySet());
            for(String transactionId : ids)
            {
                if(onDemandLocation==null)
                    onDemandLocation = new OnDemandLocation(Life360Service.this);
                int pollResult = onDemandLocation.pollLocation(transactionId);
                // 2 = still locating, 3 = no result
                if(pollResult != OnDemandLocation.STATUS_LOCATING)
                {
	                PendingIntent listener = locatingIntents.remove(transactionId);
					if(listener!=null) {
						Intent i=new Intent();
						i.putExtra(EXTRA_LOCATING_FAILED,pollResult == 3);
						try
						{
							listener.send(this,0,i);
						}
						catch(PendingIntent.CanceledException e)
						{}
					}
                    // Finds the user that owns this transaction by value. The break stops after
                    // the first match, as each user maps to one transaction.
                    List<String> userIds = new ArrayList<String>(locatingTransactions.keySet());
                    for(String userId : userIds)
                    {
                        if(transactionId.equals(locatingTransactions.get(userId)))
                        {
                            locatingTransactions.remove(userId);
                            showUserLocatedNotification(userId,pollResult!=3);
                            break;
                        }
                    }
					updateLocatingNotification();
                }
            }
        }
    }
}
