/*
 * Map screen base that holds the service binding only while started: bound in onStart, released in
 * onStop. lifeService is non-null only between a connection and the next stop or disconnect. Each
 * onCreate builds a new family photo cache. setActivityVisible writes the same static
 * current-screen marker that BaseActivity sets on resume.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.google.android.maps.MapActivity;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class BaseMapActivity extends MapActivity implements ServiceConnection {

	private static final String LOG_TAG = "BaseMapActivity";
	
	/**
	 * Set in onServiceConnected; null before the first connection, after onStop and after a
	 * disconnect.
	 */
	protected Life360ServiceInterface lifeService;
	
	private FamilyPhotoCache photoCache;
	
	/** Whether a binding is held, connected or not yet. */
	private boolean bound;
	
	private void bindService() {		
		// Skips a second bind while a live binder is held.
		if(lifeService == null || !lifeService.asBinder().isBinderAlive()) {
			Log.v(LOG_TAG, "BIND_SERVICE");
			Intent bindIntent = new Intent();
		    bindIntent.setAction(Life360Service.getServiceFullName(this));
		    // bindService returns false when no service matches the action, so bound stays false
		    // and unbindService skips the unbind.
		    bound = bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * lifeService is cleared even when nothing was bound, so getService returns null after every
	 * stop.
	 */
	public void unbindService() {
		if(bound) {
			Log.v(LOG_TAG, "UNBIND_SERVICE");
			unbindService(this);
			bound = false;
		}
		lifeService = null;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// Unlike BaseActivity, the hook runs on every connection, including each reconnect after a
		// stop and start.
		lifeService = Life360ServiceInterface.Stub.asInterface(service);
		onServiceConnected();
	}
	
	protected void onServiceConnected() { 		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		lifeService = null;
	}

	/**
	 * MapActivity requires this; these maps show no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	

	protected void onCreate(Bundle icicle, int resId) {
		super.onCreate(icicle);
		
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		setContentView(resId);				
		
		photoCache = new FamilyPhotoCache();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		
	}

	@Override
	protected void onStart() {
	
		super.onStart();
		
		// Binding again on each start pairs with the unbind in onStop.
		bindService();
		
		Metrics.startFlurry(this);
	}


	@Override
	protected void onStop() {
		
		super.onStop();
		
		unbindService();
		
		Metrics.stopFlurry(this);
	}

	public Life360ServiceInterface getService() {
		return lifeService;
	}
	
	/**
	 * Replaces the cache outright, so any caller keeping the old one from getFamilyPhotoCache
	 * keeps its stale entries.
	 */
	public void clearFamilyPhotoCache() {
		photoCache = new FamilyPhotoCache();
	}
	
	public FamilyPhotoCache getFamilyPhotoCache() {
		return photoCache;
	}

	/**
	 * No-op hook that subclasses override to react to a tapped map item.
	 */
	public void tapItem(FamilyOverlayItem item) {		
	}

	/** Marks the screen as the one in front once it is shown, as BaseActivity's screens do on resume. */
	public void setActivityVisible(Activity activity, boolean visible) {
		// Passing false leaves the marker as it is, so it keeps pointing at this screen until
		// another one is resumed or marked.
		if (visible) BaseActivity.currentActivity = activity.getClass();
	}
}
