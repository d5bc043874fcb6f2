/*
 * Shows each family member's name in a table, with buttons to continue to the reasons screen or to
 * close. The service is bound in onStart; on connection a pending broadcast for family updates is
 * registered with the service and the member table is filled once. The pending intent is cancelled
 * on stop and on disconnect. The deletion itself happens on the reasons screen, not here.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.List;

/**
 * First step of deleting the account; lists the family members.
 */
public class DeleteAccountActivity extends BaseActivity implements ServiceConnection {
	private Life360ServiceInterface familyService;
	
	/**
	 * Standard Android creation method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState, R.layout.settings_delete_account);

		setupViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent();
		intent.setAction(Life360Service.getServiceFullName(this));
		bindService(intent, this, BIND_AUTO_CREATE);
		Metrics.startFlurry(this);
		Metrics.event("settings-account-delete");
	}
	
	@Override
	protected void onStop() {
		// FLAG_NO_CREATE gives the existing pending intent or null, so nothing is made just to
		// cancel it.
		PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (updateIntent != null) {
			updateIntent.cancel();
		}
		unbindService(this);
		lifeInterface = null;
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	/**
	 * Action and request code are fixed, so each call refers to the same pending intent; the flags
	 * decide whether it is looked up or replaced.
	 */
	private PendingIntent createUpdateIntent(int flags) {
		Intent intent = new Intent("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		return PendingIntent.getBroadcast(this, 0, intent, flags);
	}
	
	@Override
	public void onServiceConnected() {
		familyService = getService();
		try {
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the service gets a fresh
			// one on each connection.
			PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			familyService.addUpdateListener(updateIntent);
		}
		catch (RemoteException e) {
			Log.e("DeleteAccountActivity", "Could not listener for updates", e);
		}
		// Runs even if registering for updates failed; this screen has no receiver, so the table
		// is filled only once per connection.
		populateMembers();
	}

	private void populateMembers() {
		try {
			FamilyMember member;
			List<String> memberIds = familyService.getFamilyUserIDs();
			TableLayout table = (TableLayout)findViewById(R.id.memberListTableLayout);
			table.removeAllViews();
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (String memberId : memberIds) {
				member = familyService.getFamilyMember(memberId);
				// Rows are inflated without a parent and then added to the table, which each
				// connection clears first.
				View memberRow = inflater.inflate(R.layout.delete_member_row, null);
				TextView memberNameView = (TextView)memberRow.findViewById(R.id.txt_family_member_name);
				memberNameView.setText(member.getFullName());
				// 18 is in scaled pixels, the unit setTextSize uses by default; a null family with
				// BOLD gives the default bold typeface.
				memberNameView.setTextSize(18);
				memberNameView.setTypeface(null, Typeface.BOLD);
				table.addView(memberRow);
			}
		}
		catch (RemoteException e) {
			Log.e("DeleteAccountActivity", "Could not ge family information", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (updateIntent != null) {
			updateIntent.cancel();
		}
		familyService = null;
	}
	
	private void setupViews() {

		TextView actionbar = (TextView)findViewById(R.id.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("Delete Account");

		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
		findViewById(R.id.up_button).setVisibility(View.GONE);
		findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

		findViewById(R.id.yesContinueButton).setOnClickListener(new YesContinueClickListener(this));
		
		findViewById(R.id.goBackButton).setOnClickListener(new GoBackClickListener(this));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The foreground event is logged only when this screen is current and the activity count
		// reads zero.
		if (isCurrentActivity(DeleteAccountActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}

	/** Goes on to the reasons screen, where the account is deleted. */
	static class YesContinueClickListener implements View.OnClickListener {
		private final DeleteAccountActivity activity;

		YesContinueClickListener(DeleteAccountActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// This screen is not finished, so back returns to it from the reasons screen.
			activity.startActivity(activity.createIntent(ConfirmDeleteAccountActivity.class));
		}
	}

	static class GoBackClickListener implements View.OnClickListener {
		private final DeleteAccountActivity activity;

		GoBackClickListener(DeleteAccountActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}
}
