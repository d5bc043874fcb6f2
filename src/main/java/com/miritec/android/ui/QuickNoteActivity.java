/*
 * Lets the user send one of three saved quick notes, or a typed message, through a background
 * service, and closes once the service reports completion. When airplane mode is on, a dialog
 * replaces the screen, and Close, Settings or dismissal all end with the activity finishing.
 * Otherwise the three note buttons are bound from QuickNotePrefs, and Edit opens
 * QuickNoteEditActivity; the buttons are read again when it returns. Every send goes through
 * sendQuickNote, which disables all controls, registers MessageCompleteReceiver and hands the
 * service a one-shot pending intent. The receiver answers that broadcast by finishing the screen.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.prefs.QuickNotePrefs;
import com.miritec.android.utils.Metrics;

public class QuickNoteActivity extends BaseActivity {
	private MessageCompleteReceiver messageCompleteReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The system setting is 1 when airplane mode is on, and a missing value counts as off.
		boolean airplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		if (airplaneModeOn) {
			// This branch sets no layout, so none of the view lookups in the other branch run; the
			// dialog is all the screen shows.
			super.onCreate(savedInstanceState);
					
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Cannot send quick notes");
			alertBuilder.setMessage("Messages cannot be sent while your phone is in airplane mode.");
			alertBuilder.setCancelable(true);
			alertBuilder.setNegativeButton("Close", new CancelDialogListener(this));
			alertBuilder.setPositiveButton("Settings", new SettingsClickListener(this));
			
			AlertDialog dialog = alertBuilder.show();
			// The Settings button also dismisses the dialog after opening settings, so this
			// listener finishes the screen in that case, as well as after Close or back.
			dialog.setOnDismissListener(new DialogDismissListener(this));
		} else {
			super.onCreate(savedInstanceState, R.layout.quicknote);
					
			// Clearing the window animations and using slide_down for both enter and exit leaves
			// that slide as the screen's only transition.
			getWindow().setWindowAnimations(0);
			overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
		
			findViewById(R.id.btn_edit).setOnClickListener(new EditClickListener(this));							
			findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener(this));
				
			Button sendButton = (Button)findViewById(R.id.btn_send);
			sendButton.setOnClickListener(new SendClickListener(this));							
			// Send stays off until MessageTextWatcher sees non-blank text.
			sendButton.setEnabled(false);
		
			EditText messageEdit = (EditText)findViewById(R.id.edit_message);
			messageEdit.addTextChangedListener(new MessageTextWatcher(this));
			messageEdit.setOnEditorActionListener(new SendEditorActionListener(this));
			
			bindQuickNoteButtons();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Metrics.event("quick-note");
	}
	
	@Override
	protected void onDestroy() {
		// The receiver exists only after a send was started, and stays while the screen is away, so
		// a send that ends then still closes the screen.
		if (messageCompleteReceiver != null) {
			unregisterReceiver(messageCompleteReceiver);
			messageCompleteReceiver = null;
		}
	
		// FLAG_NO_CREATE only finds the send's pending intent and never makes one, so a send still
		// in flight can no longer broadcast completion to this destroyed screen.
		PendingIntent messageCompleteIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.miritec.ui.MESSAGE_COMPLETE"), PendingIntent.FLAG_NO_CREATE);
		if (messageCompleteIntent != null)
			messageCompleteIntent.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// This runs for any result from the editor, saved or cancelled, whatever the request code.
		// The hidden notes are shown again, and the buttons re-read QuickNotePrefs so saved edits
		// appear.
		findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
		bindQuickNoteButtons();
	}
	
	private void bindQuickNoteButtons() {
		// One listener serves all three buttons and sends whatever text the tapped button shows.
		QuickNoteClickListener quickNoteClickListener = new QuickNoteClickListener(this);
		
		Button qn1Button = (Button)findViewById(R.id.btn_quicknote1);
		// The default is used when no note is saved under the key; the editor saves under these
		// same three keys.
		String qn1Text = QuickNotePrefs.getString(this, "quicknote1", "Running late");
		qn1Button.setText(qn1Text);
		qn1Button.setOnClickListener(quickNoteClickListener);
		
		Button qn2Button = (Button)findViewById(R.id.btn_quicknote2);
		String qn2Text = QuickNotePrefs.getString(this, "quicknote2", "On my way");
		qn2Button.setText(qn2Text);
		qn2Button.setOnClickListener(quickNoteClickListener);
		
		Button qn3Button = (Button)findViewById(R.id.btn_quicknote3);
		String qn3Text = QuickNotePrefs.getString(this, "quicknote3", "Got to school");
		qn3Button.setText(qn3Text);
		qn3Button.setOnClickListener(quickNoteClickListener);
	}
	
	private void sendQuickNote(String message) {
		
		// All inputs are disabled so a second send cannot start while one is pending. Nothing
		// enables them again, because the completion broadcast closes the screen.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		
		findViewById(R.id.btn_quicknote1).setEnabled(false);
		findViewById(R.id.btn_quicknote2).setEnabled(false);
		findViewById(R.id.btn_quicknote3).setEnabled(false);
		findViewById(R.id.btn_cancel).setEnabled(false);
		findViewById(R.id.btn_send).setEnabled(false);
		findViewById(R.id.btn_edit).setEnabled(false);
		findViewById(R.id.edit_message).setEnabled(false);
		
		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText("Sending Quick Note...");

		// The receiver is registered before the service starts, so the completion broadcast cannot
		// arrive before anything is listening.
		messageCompleteReceiver = new MessageCompleteReceiver(this);
		IntentFilter messageCompleteFilter = new IntentFilter("com.miritec.ui.MESSAGE_COMPLETE");
		registerReceiver(messageCompleteReceiver, messageCompleteFilter);
		
		// The service is addressed by an action built from this app's package name. The message
		// goes as typed, untrimmed, and DELETE_ON_FAIL is set to true for the service to read.
		Intent sendMessage = new Intent(getPackageName() + ".service.SEND_MESSAGE");
		sendMessage.putExtra("com.miritec.service.MESSAGE", message);
		sendMessage.putExtra("com.miritec.service.DELETE_ON_FAIL", true);
		// Request code 0 and this action must match the lookup in onDestroy so the same pending
		// intent can be found and cancelled.
		PendingIntent messageCompleteIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.miritec.ui.MESSAGE_COMPLETE"), PendingIntent.FLAG_ONE_SHOT);
		// The pending intent travels as an extra. FLAG_ONE_SHOT lets it be sent only once, which
		// matches the single completion this screen waits for.
		sendMessage.putExtra("com.miritec.service.LISTENER_INTENT", messageCompleteIntent);
		startService(sendMessage);
		
		// Force the keyboard to close.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window would give the same token; the title is simply at hand.
		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
	}

	static class CancelDialogListener implements DialogInterface.OnClickListener {
		private final QuickNoteActivity activity;

		CancelDialogListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	/** Opens the system settings where airplane mode is turned off. */
	static class SettingsClickListener implements DialogInterface.OnClickListener {
		private final QuickNoteActivity activity;

		SettingsClickListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
		}
	}

	/** Without its dialog the screen has nothing to show, so it closes. */
	static class DialogDismissListener implements DialogInterface.OnDismissListener {
		private final QuickNoteActivity activity;

		DialogDismissListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onDismiss(DialogInterface dialog) {
			activity.finish();
		}
	}

	/** Hides the notes and opens their editor; onActivityResult shows them again. */
	static class EditClickListener implements View.OnClickListener {
		private final QuickNoteActivity activity;

		EditClickListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// INVISIBLE keeps the layout's space, so the screen does not change size while the
			// editor is up.
			activity.findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);
			activity.startActivityForResult(new Intent(activity, QuickNoteEditActivity.class), 0);
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final QuickNoteActivity activity;

		CancelClickListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		/**
		 * This button is disabled once a send starts, so it can only close the screen before
		 * anything is sent.
		 */
		public void onClick(View view) {
			activity.finish();
		}
	}

	/** Sends the typed message. */
	static class SendClickListener implements View.OnClickListener {
		private final QuickNoteActivity activity;

		SendClickListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// The text is passed untrimmed; trimming happens only in the watcher's check that
			// decides whether Send is enabled.
			activity.sendQuickNote(((EditText) activity.findViewById(R.id.edit_message)).getText().toString());
		}
	}

	/** Send is enabled while a message is typed. */
	static class MessageTextWatcher implements TextWatcher {
		private final QuickNoteActivity activity;

		MessageTextWatcher(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void afterTextChanged(Editable s) {
			// Whitespace alone counts as empty: "  " leaves Send disabled, while " hi " enables
			// it.
			activity.findViewById(R.id.btn_send).setEnabled(s.toString().trim().length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/** The keyboard's action key sends the typed message, as Send does while it is enabled. */
	static class SendEditorActionListener implements TextView.OnEditorActionListener {
		private final QuickNoteActivity activity;

		SendEditorActionListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Send's enabled state serves as the non-blank check. It also turns false once a send
			// starts, so pressing the action key again does nothing.
			if (activity.findViewById(R.id.btn_send).isEnabled()) {
				activity.sendQuickNote(view.getText().toString());
			}
			// Returning true consumes every editor action, even one that sends nothing, so the
			// keyboard takes no further action of its own.
			return true;
		}
	}

	/** Sends the tapped note's text. */
	static class QuickNoteClickListener implements View.OnClickListener {
		private final QuickNoteActivity activity;

		QuickNoteClickListener(QuickNoteActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// The button's text is what bindQuickNoteButtons loaded from QuickNotePrefs.
			activity.sendQuickNote(((Button) view).getText().toString());
		}
	}

	/** The service's answer: the screen closes, telling first when the note was not sent. */
	static class MessageCompleteReceiver extends BroadcastReceiver {
		private final QuickNoteActivity activity;

		MessageCompleteReceiver(QuickNoteActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// An absent STATUS_FAILED extra counts as success, so only an explicit true shows the
			// server_fail toast.
			if (intent.getBooleanExtra("com.miritec.service.STATUS_FAILED", false)) {
				Toast.makeText(activity, R.string.server_fail, Toast.LENGTH_LONG).show();
			}
			activity.finish();
		}
	}
}
