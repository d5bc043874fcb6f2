/*
 * Preference dialog for background tracking: a checkbox turns background updates on or off, and a
 * four-position seek bar picks the update interval of 15 minutes, 30 minutes, one hour or half a
 * day. Settings are loaded when the dialog is bound and changed in memory as the controls move. On
 * a positive close they are saved, and updates are then started or stopped through UpdateDispatch.
 * Three switch helpers convert between seek position, interval in milliseconds and label text.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.data.Settings;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Metrics;

public class TrackingOptionsDialog extends DialogPreference {

	private static final String LOG_TAG = "TrackingOptionsDialog";
	/**
	 * Loaded afresh on every bind and edited in place by the controls, so a cancelled dialog
	 * leaves the stored settings unchanged.
	 */
	private Settings settings;
	
	
	public TrackingOptionsDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			settings.saveSettings(getContext());
			// After saving, background updates are started or stopped to match the checkbox.
			if (settings.backgroundEnable) {
				UpdateDispatch.startUpdates(getContext(), false);
			} else {
				UpdateDispatch.stopUpdates(getContext());
			}
		}
	}
	
	@Override
	protected void onBindDialogView(final View view) {
		settings = Settings.loadSettings(getContext());
		view.findViewById(R.id.txt_background).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				view.findViewById(R.id.cbx_background).performClick();
			}
		});
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.cbx_background);
		// The listener is attached before setChecked, so the initial setChecked only writes the
		// loaded value back unchanged.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.backgroundEnable = isChecked;
			}
		});
		checkBox.setChecked(settings.backgroundEnable);

		SeekBar seekBar = (SeekBar)view.findViewById(R.id.seek_frequency);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Metrics.event("settings-change-bg");

				TextView progressText = (TextView)view.findViewById(R.id.txt_time);
				// Position 0 stores 900000 ms (15 minutes) directly; positions 1 to 3 map through
				// getFrequencyFromProgress, for example 2 gives 1000*60*60 = 3600000 ms.
				if (progress > 0) {
					settings.frequency = getFrequencyFromProgress(progress);
					progressText.setText(getFrequencyStringFromProgress(progress));
				} else {
					settings.frequency = 900000;
					progressText.setText(getFrequencyStringFromProgress(0));
				}
				progressText.postInvalidate();
				progressText.requestLayout();
			}
		});
		TextView timeText = (TextView)view.findViewById(R.id.txt_time);
		// Because the listener is already attached, a position change here also runs it and
		// records a metrics event; the label is then set directly so that it is correct even when
		// no change event fires.
		seekBar.setProgress(getProgressValueFromFrequency(settings.frequency));
		timeText.setText(getFrequencyStringFromProgress(seekBar.getProgress()));
		
		Metrics.event("Settings-TrackingOptions");
	}
	
	/**
	 * Maps positions 1, 2 and 3 to 30 minutes, one hour and 12 hours in milliseconds, for example
	 * 3 gives 1000*60*60*12 = 43200000.
	 */
	private int getFrequencyFromProgress( int seekProgress ) {
		switch (seekProgress) {
	    case 1: 
	    	return 1000 * 60 * 30;
	    case 2: 
	    	return 1000 * 60 * 60;
	    case 3: 
	    	return 1000 * 60 * 60 * 12;
	    case 0: 
	    default: 
	    	return 1000 * 60 * 15; // unknown positions fall back to 15 minutes
		}
	}

	/**
	 * Inverse of getFrequencyFromProgress; any stored frequency outside the four values lands on
	 * position 0.
	 */
	private int getProgressValueFromFrequency( int frequency ) {
		switch (frequency) {
		case 1000 * 60 * 15:
			return 0;
		case 1000 * 60 * 30:
			return 1;
		case 1000 * 60 * 60:
			return 2;
		case 1000 * 60 * 60 * 12:
			return 3;
		default:
			return 0;
		}
	}
	
	private String getFrequencyStringFromProgress( int seekProgress ) {
		switch (seekProgress) {
	    case 1: 
	    	return "30 Min";
	    case 2: 
	    	return "One Hour";
	    case 3: 
	    	return "Half a Day";
	    case 0: 
	    default: 
	    	return "15 Min"; 
		}
	}
}
