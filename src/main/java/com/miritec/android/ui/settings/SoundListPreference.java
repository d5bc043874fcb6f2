/*
 * A list preference whose choices are the device's internal notification sounds, read from the
 * MediaStore. Titles are shown to the user and media IDs are stored as the values. loadRingtones
 * must be called to fill the choices, and the dialog is shown without a negative button.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.AttributeSet;

public class SoundListPreference extends ListPreference {
	/**
	 * Kept so loadRingtones can reach the ContentResolver.
	 */
	private Context context;
	
	public SoundListPreference(Context context, AttributeSet attrs) {
		super(context,attrs);	
		this.context = context;
	}
	
	public SoundListPreference(Context context) {
		super(context);	
		this.context = context;
	}
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
          super.onPrepareDialogBuilder(builder);
          builder.setNegativeButton(null, null);
    }

	/**
	 * The entries stay as before until this is called. A null cursor throws a
	 * NullPointerException.
	 */
	public void loadRingtones () {
	    ContentResolver cResolver = this.context.getContentResolver(); 
	    // The query returns only rows flagged as notification sounds, in the default sort order.
	    Cursor cursor = cResolver.query(Media.INTERNAL_CONTENT_URI,  
	                new String[] { MediaStore.MediaColumns._ID,  
	               MediaStore.MediaColumns.TITLE,  
	                MediaStore.MediaColumns.DATA }, Media.IS_NOTIFICATION + " > 0", null, Media.DEFAULT_SORT_ORDER); 

           CharSequence[] entries;
           CharSequence[] entryValues;
           
            if (cursor.getCount() == 0 ){ 
                entries = new CharSequence[0];
                entryValues = new CharSequence[0];
            } else if (cursor.moveToFirst()) { 
            	cursor.moveToFirst();
            	
            	entries = new CharSequence[cursor.getCount()];
            	entryValues = new CharSequence[cursor.getCount()];
            	
            	int counter = 0;
            	do {
            		// Column 1 is TITLE because of the projection's order, while the ID column is
            		// looked up by name. For three rows, both arrays hold three items, and entry i
            		// matches value i.
            		entries[counter] = cursor.getString(1);
            		entryValues[counter] = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            		counter++;
            	} while (cursor.moveToNext());
            	
            } else {
            	entries = new CharSequence[0];
            	entryValues = new CharSequence[0];
            }
            
            // The cursor is closed before the arrays are applied. An empty result replaces any
            // earlier entries with none.
            cursor.close();
            super.setEntries(entries);
            super.setEntryValues(entryValues);
	}
}
