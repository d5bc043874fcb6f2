/*
 * Lets the user switch four map options of a family member (offenders, hospitals, police and fire)
 * in a preference dialog. When the dialog is bound, the member is fetched through the remote
 * service, each checkbox is set from the matching flag, and tapping a label toggles its box. On a
 * positive close the choices are compared with a fresh read of the member. If any differs,
 * SendOptionsTask writes them as "1"/"0" values and syncs on a background thread behind a progress
 * dialog, with a toast on failure. setUserId and setLife360Service must be called before the
 * dialog opens.
 */
package com.miritec.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

public class MapOptionsPreference extends DialogPreference{

	private static final String LOG_TAG = "MapOptionsPreference";
	/**
	 * Both this and userId are supplied by SettingsActivity once its service binding connects;
	 * every read and write of the member goes through them.
	 */
	private Life360ServiceInterface serviceInterface;
	private String userId;
	/**
	 * These stay null until a dialog has been bound successfully; onDialogClosed uses the
	 * offenders box as the marker for that.
	 */
	private CheckBox offendersChk;
	private CheckBox hospitalsChk;
	private CheckBox policeChk;
	private CheckBox fireChk;
	
	
    public MapOptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_map_options);
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setLife360Service(Life360ServiceInterface service) {
    	this.serviceInterface = service;
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	try {
    		// If this remote call fails, the checkbox fields stay unset and a later positive close
    		// saves nothing.
    		final FamilyMember member = serviceInterface.getFamilyMember(userId);
    		offendersChk = (CheckBox)view.findViewById(R.id.chk_map_offenders);
    		offendersChk.setChecked(member.mapOffenders);
    		// Tapping the label calls performClick on its checkbox, which toggles it as if the box
    		// itself were tapped; the other three labels work the same way.
    		view.findViewById(R.id.txt_map_offenders).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					offendersChk.performClick();
				}
			});
    		hospitalsChk = (CheckBox)view.findViewById(R.id.chk_map_hospitals);
    		hospitalsChk.setChecked(member.mapHospitals);
    		view.findViewById(R.id.txt_map_hospitals).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					hospitalsChk.performClick();
				}
			});
    		policeChk = (CheckBox)view.findViewById(R.id.chk_map_police);
    		policeChk.setChecked(member.mapPolice);
    		view.findViewById(R.id.txt_map_police).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					policeChk.performClick();
				}
			});
    		fireChk = (CheckBox)view.findViewById(R.id.chk_map_fire);
    		fireChk.setChecked(member.mapFire);
    		view.findViewById(R.id.txt_map_fire).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					fireChk.performClick();
				}
			});
    	} catch (RemoteException e) {
    		Log.e(LOG_TAG,"Could not get member map options",e);
    	}
    	// Recorded on every bind, whether or not the member loaded.
    	Metrics.event("Settings-MapOptions");
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// A positive close before any successful bind has no checkbox values to save, so nothing
    	// is sent.
    	if (positiveResult && offendersChk != null) {
    		try {
    			// Re-reads the stored member and returns without a network save when all four
    			// boxes match it, for example when the dialog is opened and OK pressed without
    			// toggling anything.
    			FamilyMember member = serviceInterface.getFamilyMember(userId);
    			if (member.mapFire == fireChk.isChecked() &&
    				member.mapHospitals == hospitalsChk.isChecked() &&
    				member.mapOffenders == offendersChk.isChecked() &&
    				member.mapPolice == policeChk.isChecked())
    				return;
    		} catch (RemoteException e) {
    			// A failed read only skips the comparison; the options are still sent below.
    			Log.e(LOG_TAG,"Could not get family member",e);
    		}
    		SendOptionsTask optionsTask = new SendOptionsTask();
    		// The parameter order is fixed as user ID, then offenders, hospitals, police and fire,
    		// each "1" or "0"; doInBackground reads them by these positions.
    		optionsTask.execute(userId,
    			(offendersChk.isChecked()?"1":"0"),
    			(hospitalsChk.isChecked()?"1":"0"),
    			(policeChk.isChecked()?"1":"0"),
    			(fireChk.isChecked()?"1":"0"));
    	}
    }

	private class SendOptionsTask extends AsyncTask<String, Void, Exception> {

		private ProgressDialog progressAlert;

		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(getContext());
			progressAlert.setMessage("Saving...");
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... params) {
			Exception e = null;
			String userId = params[0];
			String showOffenders = params[1];
			String showHospitals = params[2];
			String showPolice = params[3];
			String showFire = params[4];
			Map<String, String> values = new HashMap<String, String>();
			// Example: with only offenders checked this gives map_offender=1 and map_hospital,
			// map_police and map_fire all "0".
			values.put("map_offender", showOffenders);
			values.put("map_hospital", showHospitals);
			values.put("map_police", showPolice);
			values.put("map_fire", showFire);
			try {
				// The edit is followed by a blocking sync, both off the UI thread; an exception
				// from either is handed to onPostExecute instead of being thrown.
				serviceInterface.editFamilyMemberValues(userId, values);
				serviceInterface.syncAndWait();
			} catch (Exception ex) {
				e = ex;
				Log.e(LOG_TAG, "Could not save map options", e);
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			// On failure a long toast shows the exception message, or the generic server-failure
			// string when the message is null or empty.
			if (e != null) {	
				String errMsg = e.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getContext().getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
