package com.miritec.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.TextView;

import com.miritec.android.data.premium.PremiumPricingInfo;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Base screen that binds to the shared service from onCreate until onDestroy and caches intent
 * extras it looks up.
 */
public abstract class BaseActivity extends Activity implements ServiceConnection {

	public static final String EXTRA_INSTANT_UPDATE_COST = "com.miritec.ui.INSTANT_UPDATE_COST";
    public static final String EXTRA_BACK_TITLE = "com.miritec.ui.BACK_TITLE";
	
	private static final String LOG_TAG = "BaseActivity";
		
	protected Life360ServiceInterface lifeInterface;
	
	private boolean finishOnStop = false;

	/** Screens of this kind started and not yet stopped, and the one resumed last. */
	static int startedCount;
	static Class<?> currentActivity;
	
	protected void bindService() {
		// Binds again only when there is no interface yet or its remote process has died, so
		// repeated calls do not stack bindings.
		if(lifeInterface == null || !lifeInterface.asBinder().isBinderAlive()) {
			Intent bindIntent = new Intent();
		    bindIntent.setAction(Life360Service.getServiceFullName(this));
		    bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		}
	}
	
	void unbindService() {
		if(lifeInterface != null && lifeInterface.asBinder().isBinderAlive()) {
			unbindService(this);
		}
		// Cleared even when the binder was already dead, so later calls see no service instead of
		// a stale one.
		lifeInterface = null;
	}
	
	protected void onCreate(Bundle icicle, int resId) {
		setupContent(icicle, resId);
		bindService();
	}

	/** onCreate(icicle, resId) without the binding, for a screen that binds the service while started. */
	protected void setupContent(Bundle icicle, int resId) {
		super.onCreate(icicle);
				
		setContentView(resId);
		
		String backStr = getIntent().getStringExtra(EXTRA_BACK_TITLE);
        if (backStr != null)
            setBackTitle(backStr);
    }
	
	protected void setBackTitle(String title) {
	    TextView titleTextView = (TextView) findViewById(R.id.txt_backtitle);
	    if (titleTextView != null) {
	    	titleTextView.setText(title);
	    }
	}
			
	protected void onResume() {
		super.onResume();
		currentActivity = getClass();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startedCount++;
		
		Metrics.startFlurry(this);
	}
	
	protected void onPause() {
		super.onPause();				
	}

	@Override
	protected void onStop() {
		super.onStop();
		startedCount--;

		Metrics.stopFlurry(this);
		
		// An activity that asked for finishOnStop is closed once it leaves the screen, unless it
		// is already finishing.
		if (!isFinishing() && finishOnStop)
			finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unbindService();
	}
	
	public Intent createIntent(Class<?> activityClass) {
		Intent nextIntent = new Intent();
	      	
      	// Copies every extra of this screen, so cached values such as the update cost travel to
      	// the next activity.
      	nextIntent.putExtras(getIntent());
      	nextIntent.setClass(getApplicationContext(), activityClass);
      	
      	return nextIntent;
	}
			
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The subclass hook runs only on the first connection; a reconnect after a dropped binder
		// replaces the interface without calling it.
		boolean first = lifeInterface == null;
		lifeInterface = Life360ServiceInterface.Stub.asInterface(service);
		if(first) onServiceConnected();
	}
	
	public void onServiceConnected() { }

	@Override
	public void onServiceDisconnected(ComponentName name) {
		lifeInterface = null;
	}
	
	/**
	 * Returns the cost from the intent, or else from the service, and returns an empty string when
	 * neither has one or the call fails.
	 */
	public String getInstantUpdateCost() {
		String cost = getIntent().getStringExtra(EXTRA_INSTANT_UPDATE_COST);
		if(TextUtils.isEmpty(cost)) {
			// first try going to the service but if no connection is established just return empty
			if(lifeInterface != null) {
				try {
					cost = lifeInterface.getInstantUpdatePrice();
					if(!TextUtils.isEmpty(cost)) {
						// store the result in the intent
						getIntent().putExtra(EXTRA_INSTANT_UPDATE_COST, cost);
						return cost;
					}
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Could not get instant updat cost", e);
				}
			}
			
			cost = "";
		}
		
		return cost;
	}

	/**
	 * The premium prices: monthly is the service's instant-update price (such as "$4.99") once it
	 * has one, yearly stays PremiumPricingInfo's.
	 */
	public PremiumPricingInfo getPremium() throws RemoteException {
		PremiumPricingInfo premium = new PremiumPricingInfo();
		String price = lifeInterface.getInstantUpdatePrice();
		if(!TextUtils.isEmpty(price))
			premium.setMonthlyPrice(Float.parseFloat(price.replaceAll("[^0-9.]", "")));
		return premium;
	}

	public Life360ServiceInterface getService() {
		return lifeInterface;
	}

	protected void finishOnStop() {
		finishOnStop  = true;
	}

	/** Whether the given screen was the last one resumed. */
	protected boolean isCurrentActivity(Class<?> activityClass) {
		return activityClass == currentActivity;
	}

	/** How many screens are started; from onRestart, 0 means the app comes back from the background. */
	protected int getActivityCount() {
		return startedCount;
	}
	

}
