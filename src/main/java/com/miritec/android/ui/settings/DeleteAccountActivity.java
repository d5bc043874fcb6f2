package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.service.FamilyService;
import com.miritec.android.res.service.FamilyServiceIntents;
import com.miritec.android.res.service.FamilyServiceStub;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;

/**
 * First step of deleting the account; lists the family members.
 */
public class DeleteAccountActivity extends BaseActivity implements ServiceConnection {
	private FamilyService familyService;
	
	/**
	 * Standard Android creation method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState, LayoutRes.settings_delete_account);

		setupViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent();
		intent.setAction(FamilyServiceIntents.getAction(this));
		bindService(intent, this, BIND_AUTO_CREATE);
		Metrics.startFlurry(this);
		Metrics.event("settings-account-delete");
	}
	
	@Override
	protected void onStop() {
		// Cancels the update intent registered with the service before unbinding, so updates do
		// not reach this screen after it stops.
		PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (uri != null) {
			uri.cancel();
		}
		unbindService(this);
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	private PendingIntent createUpdateIntent(int flags) {
		Intent intent = new Intent("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		PendingIntent uri = PendingIntent.getBroadcast(this, 0, intent, flags);
		return uri;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		familyService = FamilyServiceStub.asInterface(service);
		try {
			// Registers a new intent on each connection; onStop and onServiceDisconnected cancel
			// it.
			PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			familyService.registerUpdates(uri);
		}
		catch (RemoteException e) {
			Logger.error("DeleteAccountActivity", "Could not listener for updates", e);
		}
		populateMembers();
	}

	private void populateMembers() {
		try {
			FamilyMember member;
			String[] memberIds = familyService.getMemberIds();
			TableLayout table = (TableLayout)findViewById(IdRes.memberListTableLayout);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (String memberId : memberIds) {
				member = familyService.getMember(memberId);
				// Rows are inflated without a parent and then added to the table; each connection
				// adds rows again without clearing the old ones.
				View memberRow = inflater.inflate(LayoutRes.delete_member_row, null);
				TextView memberNameView = (TextView)memberRow.findViewById(IdRes.txt_family_member_name);
				memberNameView.setText(member.getFullName());
				memberNameView.setTextSize(18);
				memberNameView.setTypeface(null, Typeface.BOLD);
				table.addView(memberRow);
			}
		}
		catch (RemoteException e) {
			Logger.error("DeleteAccountActivity", "Could not ge family information", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (uri != null) {
			uri.cancel();
		}
		familyService = null;
	}
	
	private void setupViews() {

		TextView actionbar = (TextView)findViewById(IdRes.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("Delete Account");

		findViewById(IdRes.logo).setVisibility(View.GONE);
		findViewById(IdRes.comm_bar).setVisibility(View.GONE);
		findViewById(IdRes.up_button).setVisibility(View.GONE);
		findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

		findViewById(IdRes.yesContinueButton).setOnClickListener(new YesContinueClickListener(this));
		
		findViewById(IdRes.goBackButton).setOnClickListener(new GoBackClickListener(this));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isCurrentActivity(DeleteAccountActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}
}
