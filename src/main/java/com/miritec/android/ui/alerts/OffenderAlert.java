/*
 * Shows one offender's details in a dialog and fills in the photo and charges in the background.
 * The constructor stores the offender, and onCreate fills the text fields from whatever person
 * info it already has. Each show() starts a DownloadInfoTask, which may first load the full
 * record, then downloads the photo and updates the dialog. Both the task and updateTextViews read
 * the same offender object, so any info loaded by the task appears in the second refresh. On
 * close, onStop shows either the offenders-off notice or the rate prompt.
 */
package com.miritec.android.ui.alerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.Settings;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseAlert;
import com.miritec.android.ui.OffenderOffAlert;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

import java.io.IOException;

public class OffenderAlert extends BaseAlert {
	private static final String LOG_TAG = "OffenderAlert";
    /**
     * The UI thread and DownloadInfoTask share this object; the task may replace its person info
     * before onPostExecute reads it again.
     */
    private Offender offender = null;
    /**
     * Holds the most recently started download; each show() replaces it with a new task.
     */
    private DownloadInfoTask task = null;
	
	public OffenderAlert(Context context, Offender offender) {
		super(context);
		this.offender = offender;
		
		setCancelable(true);		
	}

    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle, R.layout.offender_alert);
    	initUI();
    }
    
    /**
     * The dialog must already be showing when the task starts, because doInBackground does nothing
     * unless isShowing() is true.
     */
    public void show() {
    	super.show();
    	
    	Metrics.event("offender");
    	
    	task = new DownloadInfoTask();
        task.execute();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		
		Settings settings = Settings.loadSettings(getContext());
		if (!settings.offendersOffShown) {
			OffenderOffAlert offAlert = new OffenderOffAlert(getContext());
			offAlert.show();			
		} else {
		    RateHelper.showRate(getContext());			
		}
	}
    
    void initUI() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        
        updateTextViews();
    }

    /**
     * Runs once from initUI and again after the download, so fields show any person info the task
     * loaded. Nothing is written when the offender or its person info is null, so the layout's
     * defaults stay.
     */
    void updateTextViews() {
    	if (offender != null && offender.getPersonInfo() != null) {
	        TextView tv = (TextView) findViewById(R.id.dob);
	        tv.setText(offender.getPersonInfo().dob);    
	        
	        tv = (TextView) findViewById(R.id.full_name);
	        tv.setText(offender.getPersonInfo().fullName);
	        
	        tv = (TextView) findViewById(R.id.address_str1);
	        tv.setText(offender.getAddress1());
	        
	        tv = (TextView) findViewById(R.id.address_str2);
	        tv.setText(offender.getAddress2());
	        
	        // Joins gender, race and height with comma and space, so values A, B and C show as "A,
	        // B, C".
	        final String description = String.format("%s, %s, %s", offender.getPersonInfo().gender, offender.getPersonInfo().race, offender.getPersonInfo().height);
	        tv = (TextView) findViewById(R.id.description);
	        tv.setText(description);
    	}
    }
    
    public class DownloadInfoTask extends AsyncTask<Void, Void, Bitmap> {
        @Override 
        protected Bitmap doInBackground(Void... v) {
            Bitmap bmp = null;
            
            if (isShowing()) {
            	// Requested width and height of the downloaded photo, in pixels.
            	int sizePx = 70;
            	// An empty offence string triggers a fetch of the full record by uid; a null
            	// result keeps the existing info.
            	if (offender.getPersonInfo().offence.length() == 0) {
            	    Log.v(LOG_TAG, "doInBackground offender._uid - " + offender._uid);
            		OffenderInfo info = LoadOffenders.getOffenderInfo(getContext(), offender._uid);
            		if (info != null)
            			offender.setPersonInfo(info);
            	}
            	
            	// The cache file name comes from the lower-cased uid, so "AB12" and "ab12" both
            	// map to "_offender" + "ab12".
            	offender.getPersonInfo().photoFile = FileProvider.getPhotoFile(getContext(), "_offender" + offender._uid.toLowerCase());
            	
            	// On IOException the error is logged and bmp stays null, so onPostExecute falls
            	// back to the default photo.
            	try {
                    bmp = FileProvider.downloadFile(offender.getPersonInfo().photoLocation, true, getContext(), sizePx, sizePx, offender.getPersonInfo().photoFile);
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Could not download offender picture", ex);
                }
            }
            
            return bmp;

        }

        @Override 
        protected void onPostExecute(Bitmap result) {
            // If the dialog was dismissed during the download, no views are touched.
            if (isShowing()) {
                Drawable drawable = null;
                if (result == null) {
                    drawable = getContext().getResources().getDrawable(R.drawable.offender_photo);
                } else {
                    BitmapDrawable bd = new BitmapDrawable(result);
                    // Wraps the photo in a drawable with corner radius 13.
                    drawable = new RoundRectDrawable(bd, 13.0F);
                }
                
                ImageView img = (ImageView) findViewById(R.id.offender_photo);
                img.setImageDrawable(drawable);
                
                TextView tv = (TextView) findViewById(R.id.charges);
                tv.setText(offender.getPersonInfo().offence);
                
                // Refreshes the text fields because doInBackground may have replaced the person
                // info.
                updateTextViews();
                
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
    }
}
