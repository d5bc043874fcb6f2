/*
 * Edits the three quick notes that QuickNoteActivity sends, loading each from QuickNotePrefs into
 * its own field. QuickNoteTextWatcher keeps Done enabled only while all three trimmed fields are
 * non-empty. Done saves the trimmed texts under the same keys and returns RESULT_OK, while Cancel
 * returns RESULT_CANCELED and saves nothing. The calling screen reloads its buttons on either
 * result.
 */
package com.miritec.android.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.miritec.android.safetymap.R;
import com.miritec.android.prefs.QuickNotePrefs;

public class QuickNoteEditActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.quicknote_edit);
		
		findViewById(R.id.btn_cancel).setOnClickListener(new EditCancelClickListener(this));
		findViewById(R.id.btn_done).setOnClickListener(new EditDoneClickListener(this));
	
		QuickNoteTextWatcher quickNoteTextWatcher = new QuickNoteTextWatcher(this);
		
		// The defaults match those in QuickNoteActivity, so a note that was never saved shows the
		// same text on both screens.
		String qn1Text = QuickNotePrefs.getString(this, "quicknote1", "Running late");
		EditText text1 = (EditText)findViewById(R.id.edit_quicknote1);
		// Newline characters in a stored note are removed before editing, so "On my\nway" shows as
		// "On myway", and saving writes the joined text.
		text1.setText(qn1Text.replaceAll("\n", ""));
		// The same watcher checks all three fields, whichever one changed.
		text1.addTextChangedListener(quickNoteTextWatcher);
		
		String qn2Text = QuickNotePrefs.getString(this, "quicknote2", "On my way");
		EditText text2 = (EditText)findViewById(R.id.edit_quicknote2);
		text2.setText(qn2Text.replaceAll("\n", ""));
		text2.addTextChangedListener(quickNoteTextWatcher);
		
		String qn3Text = QuickNotePrefs.getString(this, "quicknote3", "Got to school");
		EditText text3 = (EditText)findViewById(R.id.edit_quicknote3);
		text3.setText(qn3Text.replaceAll("\n", ""));
		text3.addTextChangedListener(quickNoteTextWatcher);
	
		// A view holds a single click listener, so these two replace the ones set above: Done now
		// saves, and Cancel reports a cancelled result.
		findViewById(R.id.btn_done).setOnClickListener(new SaveClickListener(this));
		findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener(this));
	}

	private String getNote(int editId) {
		// The text is trimmed, so a field of only spaces counts as empty for the watcher and is
		// saved without its outer spaces.
		return ((EditText) findViewById(editId)).getText().toString().trim();
	}

	static class EditCancelClickListener implements View.OnClickListener {
		private final QuickNoteEditActivity activity;

		EditCancelClickListener(QuickNoteEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.finish();
		}
	}

	static class EditDoneClickListener implements View.OnClickListener {
		private final QuickNoteEditActivity activity;

		EditDoneClickListener(QuickNoteEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.finish();
		}
	}

	/** Done is enabled only while none of the three notes is empty. */
	static class QuickNoteTextWatcher implements TextWatcher {
		private final QuickNoteEditActivity activity;

		QuickNoteTextWatcher(QuickNoteEditActivity activity) {
			this.activity = activity;
		}

		public void afterTextChanged(Editable s) {
			// For example, the notes "Late", " " and "Home" disable Done, because the second one
			// trims to length 0.
			activity.findViewById(R.id.btn_done).setEnabled(activity.getNote(R.id.edit_quicknote1).length() > 0
					&& activity.getNote(R.id.edit_quicknote2).length() > 0 && activity.getNote(R.id.edit_quicknote3).length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/** Keeps the three notes under the keys the send screen reads. */
	static class SaveClickListener implements View.OnClickListener {
		private final QuickNoteEditActivity activity;

		SaveClickListener(QuickNoteEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			QuickNotePrefs.putString(activity, "quicknote1", activity.getNote(R.id.edit_quicknote1));
			QuickNotePrefs.putString(activity, "quicknote2", activity.getNote(R.id.edit_quicknote2));
			QuickNotePrefs.putString(activity, "quicknote3", activity.getNote(R.id.edit_quicknote3));
			// RESULT_OK tells the caller that the notes were saved.
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}

	/** Leaves the notes as they were. */
	static class CancelClickListener implements View.OnClickListener {
		private final QuickNoteEditActivity activity;

		CancelClickListener(QuickNoteEditActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}
}
