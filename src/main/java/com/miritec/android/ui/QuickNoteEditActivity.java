package com.miritec.android.ui;

import android.os.Bundle;
import android.widget.EditText;

import com.miritec.android.R;
import com.miritec.android.prefs.QuickNotePrefs;

/**
 * Editor for the three quick note labels, read from the same keys and defaults as the send screen.
 */
public class QuickNoteEditActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createWithLayout(savedInstanceState, R.layout.quicknote_edit);
		
		findViewById(R.id.btn_cancel).setOnClickListener(new EditCancelClickListener(this));
		findViewById(R.id.btn_done).setOnClickListener(new EditDoneClickListener(this));
	
		QuickNoteTextWatcher quickNoteTextWatcher = new QuickNoteTextWatcher(this);
		
		String qn1Text = QuickNotePrefs.getString(this, "quicknote1", "Running late");
		EditText text1 = (EditText)findViewById(R.id.edit_quicknote1);
		// Line breaks are stripped from the saved text before it is shown for editing.
		text1.setText(qn1Text.replaceAll("\n", ""));
		text1.addTextChangedListener(quickNoteTextWatcher);
		
		String qn2Text = QuickNotePrefs.getString(this, "quicknote2", "On my way");
		EditText text2 = (EditText)findViewById(R.id.edit_quicknote2);
		text2.setText(qn2Text.replaceAll("\n", ""));
		text2.addTextChangedListener(quickNoteTextWatcher);
		
		String qn3Text = QuickNotePrefs.getString(this, "quicknote3", "Got to school");
		EditText text3 = (EditText)findViewById(R.id.edit_quicknote3);
		text3.setText(qn3Text.replaceAll("\n", ""));
		text3.addTextChangedListener(quickNoteTextWatcher);
	
		// These replace the Cancel and Done listeners set above; only the last pair set takes
		// effect.
		findViewById(R.id.btn_done).setOnClickListener(new SaveClickListener(this));
		findViewById(R.id.btn_cancel).setOnClickListener(new DoneCancelClickListener(this));
	}
}
