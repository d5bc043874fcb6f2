/*
 * Screen base that describes one family member, using the launching Intent's extras as a cache.
 * Each getter returns its extra if present; otherwise it loads the member from the bound service
 * by the EXTRA_USERID extra and writes the found value back. Lookups through the service need the
 * connection to be up, so they belong in or after onServiceConnected. Before that they return null
 * and leave the extras unchanged.
 */
package com.miritec.android.ui;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;

public class BaseFamilyMemberActivity extends BaseActivity {

	/**
	 * These extra keys serve both as launch arguments and as cache slots filled by the getters
	 * below.
	 */
	public static final String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";
	public static final String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";
	public static final String EXTRA_EMAIL = "com.miritec.ui.EMAIL";
	public static final String EXTRA_PHONE = "com.miritec.ui.PHONE_NUMBER";
	public static final String EXTRA_ACTIVE_IS_ADMIN = "com.miritec.ui.ACTIVE_IS_ADMIN";
	public static final String EXTRA_FAMILY_MEMBER = "com.miritec.ui.FAMILY_MEMBER";
	public static final String EXTRA_USERID = "com.miritec.ui.USER_ID";
	public static final String EXTRA_FULL_NAME = "com.miritec.ui.FULL_NAME";
	
	protected static final int TYPE_SETUP_TRACK = 0;
	protected static final int TYPE_ADD_FAMILY = 1;
	
	private static final String LOG_TAG = "BaseFamilyMemberActivity";
	
	
	/**
	 * With no cached member and no service yet, this returns null without ending the screen.
	 */
	protected FamilyMember getFamilyMember() {
		FamilyMember fm = getIntent().getParcelableExtra(EXTRA_FAMILY_MEMBER);
		if(fm == null && getService() != null) {
			// The id is read from the extra itself: getUid falls back on this method.
			String uid = getIntent().getStringExtra(EXTRA_USERID);
			try {
				// A null uid is passed through as is. The member found, even a null one, is stored
				// under EXTRA_FAMILY_MEMBER, and a null there is fetched again on the next call.
				fm = getService().getFamilyMember(uid);
				getIntent().putExtra(EXTRA_FAMILY_MEMBER, fm);
			} catch (RemoteException e) {				
				Log.e(LOG_TAG, "Could not retrieve family member", e);
			}
			
			// Ends the screen when the service has no such member or the call failed.
			if(fm == null) memberNotFound();
		}
		
		return fm;
	}
	
	/**
	 * Reads the extra first, so a screen launched with only a member parcel still gets its uid,
	 * which is then cached.
	 */
	protected String getUid() {
		String uid = getIntent().getStringExtra(EXTRA_USERID);
		if(uid == null) {
			FamilyMember fm = getFamilyMember();
			if(fm == null) return null;
			
			uid = fm.uid;
			getIntent().putExtra(EXTRA_USERID, uid);
		}
		
		return uid;
	}
	
	/**
	 * Shows a centered short toast, then finishes the screen, so callers must expect a null result
	 * and stop work.
	 */
	private void memberNotFound() {
		Toast toast = Toast.makeText(this, "No info for the member", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		finish();
	}
	
	protected String getFirstName() {
		// hasExtra rather than a null check: a null name cached earlier is returned as null
		// without another lookup.
		if(getIntent().hasExtra(EXTRA_FIRST_NAME)) {
			return getIntent().getStringExtra(EXTRA_FIRST_NAME);
		}
		
		FamilyMember fm = getFamilyMember();		
		if(fm == null) return null;
			
		String firstName = fm.getFirstName();		
		getIntent().putExtra(EXTRA_FIRST_NAME, firstName);
		
		return firstName;
	}
	
	protected String getLastName() {
		if(getIntent().hasExtra(EXTRA_LAST_NAME)) {
			return getIntent().getStringExtra(EXTRA_LAST_NAME);
		}
		
		FamilyMember fm = getFamilyMember();		
		if(fm == null) return null;
			
		String lastName = fm.lastName;		
		getIntent().putExtra(EXTRA_LAST_NAME, lastName);
		
		return lastName;
	}
	
	protected String getFamilyMemberEmail() {
		if(getIntent().hasExtra(EXTRA_EMAIL)) {
			return getIntent().getStringExtra(EXTRA_EMAIL);
		}
		
		FamilyMember fm = getFamilyMember();
		if(fm == null) return null;
		
		String email = getFamilyMember().getEmail();
		getIntent().putExtra(EXTRA_EMAIL, email);
		
		return email;
	}
	
	protected String getFullName() {
		if(getIntent().hasExtra(EXTRA_FULL_NAME)) {
			return getIntent().getStringExtra(EXTRA_FULL_NAME);
		}
		
		FamilyMember fm = getFamilyMember();
		if(fm == null) return null;
		
		String name = fm.getFullName();
		getIntent().putExtra(EXTRA_FULL_NAME, name);
		
		return name;
	}
	
	protected String getPhone() {
		if(getIntent().hasExtra(EXTRA_PHONE)) {
			return getIntent().getStringExtra(EXTRA_PHONE);
		}
				
		FamilyMember fm = getFamilyMember();
		// A member with a null or empty phone number returns null and caches nothing, so each
		// later call repeats the lookup.
		if(fm == null || TextUtils.isEmpty(fm.phoneNumber)) return null;
				
		getIntent().putExtra(EXTRA_PHONE, fm.phoneNumber);
		
		return getIntent().getStringExtra(EXTRA_PHONE);
	}
	
	/**
	 * Without a service, or when the call fails, this returns false and caches nothing, so a later
	 * call can still ask the service.
	 */
	public boolean isActiveAdmin() {
		if(getIntent().hasExtra(EXTRA_ACTIVE_IS_ADMIN)) {
			return getIntent().getBooleanExtra(EXTRA_ACTIVE_IS_ADMIN, false);
		}

		boolean isAdmin = false;
		if(getService() != null)
			try {
				isAdmin = getService().getActiveFamilyMember().isAdmin();
				getIntent().putExtra(EXTRA_ACTIVE_IS_ADMIN, isAdmin);				
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not check for admin rights", e);
			}
						
		return isAdmin;
	}

	/**
	 * The "add_type" extra chooses between TYPE_SETUP_TRACK and TYPE_ADD_FAMILY and defaults to
	 * TYPE_SETUP_TRACK when absent.
	 */
	protected int getAddType() {
		return getIntent().getIntExtra("add_type", TYPE_SETUP_TRACK);
	}
}
