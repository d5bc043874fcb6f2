/*
 * Binds to the service by its action name when created and keeps the returned interface for
 * subclasses through getService(). It also updates BaseActivity's static started count and current
 * class, so preference screens are counted in getActivityCount() and isCurrentActivity() alongside
 * ordinary screens.
 */
package com.miritec.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;

/**
 * Preference screen bound to the shared service from onCreate until onDestroy, as BaseActivity is;
 * onServiceConnected() runs once the service is there.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity implements ServiceConnection {

	private Life360ServiceInterface lifeInterface;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent bindIntent = new Intent();
		bindIntent.setAction(Life360Service.getServiceFullName(this));
		bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the decrement in onStop, so each started, not yet stopped, preference screen
		// adds one.
		BaseActivity.startedCount++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.currentActivity = getClass();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BaseActivity.startedCount--;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(this);
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The hook runs only when the interface was null before: on the first connection, or on a
		// reconnection after onServiceDisconnected cleared it. A repeated connection with no
		// disconnect in between only replaces the reference.
		boolean first = lifeInterface == null;
		lifeInterface = Life360ServiceInterface.Stub.asInterface(service);
		if (first) onServiceConnected();
	}

	public void onServiceConnected() { }

	public void onServiceDisconnected(ComponentName name) {
		lifeInterface = null;
	}

	/**
	 * Null before the first connection and after a disconnect.
	 */
	public Life360ServiceInterface getService() {
		return lifeInterface;
	}

	protected boolean isCurrentActivity(Class<?> activityClass) {
		return activityClass == BaseActivity.currentActivity;
	}

	protected int getActivityCount() {
		return BaseActivity.startedCount;
	}
}
