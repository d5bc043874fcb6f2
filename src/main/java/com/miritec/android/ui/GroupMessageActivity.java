/*
 * Screen for writing one message to the whole family group or to chosen members. onCreate inflates
 * the composer and wires its listeners and the two slide animations. onStart slides the content up
 * and builds the photo strip, and onServiceConnected selects everyone and fills the To line. Taps
 * on photos change the recipients through selectSingleMember, and the send button starts the
 * messaging service. The shared flags sending and allSelected steer the input filter, the To line
 * and the send intent, and the slide-down animation ends by finishing the activity.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.family.FamilyPhotoStrip;
import com.miritec.android.ui.family.MemberSelectionCallback;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageActivity extends BaseActivity  implements MemberLookup{

	protected final String logTag = "GroupMessageActivity";
	/**
	 * Set when a send starts and cleared only in onCreate. It blocks further sends and freezes the
	 * composer text until the activity finishes.
	 */
	protected boolean sending;
	/**
	 * Metrics event name logged when a message is sent.
	 */
	static String MESSAGE_VIEW_SEND = "message-view-send";
	static String MESSAGE_VIEW_SEND_1 = "message-view-send-1";
	static String MESSAGE_VIEW_SEND_2 = "message-view-send-2";
	
	EditTextBackEvent messageComposer;
	private TextView toListView;
	private FamilyPhotoStrip memberList;	
	private LinearLayout familyMemberPhotos;
	/**
	 * FamilyMember objects chosen to receive the message. The send intent reads this list only
	 * while allSelected is false.
	 */
	List recipients;
	View contentView;
	private Animation slideUpAnimation;
	Toast sendingToast;
	Animation slideDownAnimation;
	/**
	 * True while the message goes to everyone. The To line then shows the "all" string, and the
	 * send intent carries no receiver IDs.
	 */
	boolean allSelected;
	
    MemberSelectionCallback selectionCallback = new GroupSelectionCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, R.layout.group_message_composer);
		
		// This is the root of the inflated layout. The slide animations act on it.
		contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		
		setBackTitle(getResources().getString(R.string.new_message));
		sending = false;
		
		toListView = (TextView) findViewById(R.id.to_list);
		familyMemberPhotos = (LinearLayout)findViewById(R.id.family_members_photos);
		messageComposer = (EditTextBackEvent) findViewById(R.id.msg_composer_text);	
		
		messageComposer.addTextChangedListener(new ComposerTextWatcher(this));
		final ComposerInputFilter ipf = new ComposerInputFilter(this);
		messageComposer.setOnEditTextImeBackListener(new ComposerImeBackListener(this));
		
		// The composer's existing filters are kept, and the composer filter is appended last.
		// Example: one existing filter gives an array of two, with the copy at index 0 and ipf at
		// index 1.
		InputFilter[] filters;
		if(messageComposer.getFilters() == null){
			filters = new InputFilter[1];
			filters[filters.length -1] = ipf;
			
		}else{
			filters = new InputFilter[messageComposer.getFilters().length+1];
			System.arraycopy(messageComposer.getFilters(), 0, filters, 0, messageComposer.getFilters().length);
			filters[filters.length -1] = ipf;
		}
		
		messageComposer.setFilters(filters);
		
		
		findViewById(R.id.btn_send).setOnClickListener(new SendClickListener(this));
			
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);		
		slideUpAnimation.setAnimationListener(new SlideUpListener(this));		
		// The toast is built once with the application context and centred on screen; each send
		// shows it.
		sendingToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending_message), Toast.LENGTH_SHORT);
		sendingToast.setGravity(Gravity.CENTER, 0, 0);
				
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_bottom);
		slideDownAnimation.setAnimationListener(new SlideDownListener(this));
    }	
    @Override
    protected void onStart() {
    	super.onStart();
    	contentView.startAnimation(slideUpAnimation);
    	
    	// The strip is rebuilt on every start. onServiceConnected later replaces the avatar cache
    	// passed here.
    	memberList = new FamilyPhotoStrip(familyMemberPhotos, this, selectionCallback, new FamilyPhotoCache(), false);
    }
    @Override
    protected void onResume(){
    	super.onResume();
    	// Focus is taken now, and FocusRunnable asks for the keyboard 500 ms later.
    	messageComposer.requestFocus();
		messageComposer.postDelayed(new FocusRunnable(this), 500);
    }    

    @Override
    public void onBackPressed(){
    	Log.v(logTag,"back pressed");
		// Hardware Back finishes at once, without the slide-down animation used by keyboard Back
		// and by send.
		finish();
    }
    
    protected void sendToAll(){
		//Sending message to everybody
		Log.d(logTag, "sendToAll");
		// recipients starts as a clone of the strip's member list, so every member is included.
		recipients = (List) memberList.getMembers().clone();
		memberList.setMembersHighlighted(false);	
		allSelected=true;
		memberList.setAllHighlighted(true);
    }
    
    protected void removeAllRecipients(){
    	Log.d(logTag,"removeAllRecipients");
		// recipients stays null until sendToAll first runs, so this and the add and remove methods
		// need onServiceConnected to have happened.
		recipients.clear();
    }

    protected void addRecipient(FamilyMember f){
    	Log.d(logTag,"addRecipient:"+f.getFirstName());
		recipients.add(f);
    }
    
    protected void removeRecipient(FamilyMember f){
    	Log.d(logTag,"removeRecipient:"+f.getFirstName());
		// List.remove drops the first entry equal to f.
		recipients.remove(f);
    }
    
    
    /**
     * Builds the To line. Example: recipients Ann then Bob give "Ann, Bob". The separator is added
     * only once the text is non-empty.
     */
    protected void updateRecipientToList() {
		Log.d(logTag,"updateRecipientToList");
		if(allSelected){
			Log.d(logTag,"recipient list: All");
			toListView.setText(R.string.all);
		}else{
			String recipList = new String("");
			for(Object r : recipients){
				if(!TextUtils.isEmpty(recipList)){
					recipList = recipList.concat(", ");
				}
				FamilyMember recipient = (FamilyMember)r;
				Log.d(logTag,"adding recipient: " + recipient.getFirstName());
				recipList = recipList.concat(recipient.getFirstName());
			}
			Log.d(logTag,"recipient list: " + recipList);			
			toListView.setText(recipList);	
		}
	}
    

	@Override
	public FamilyMember getMemberByName(String name) {		
		return null;
	}

	@Override
	public String[] getMemberNames(FamilyMember member) {		
		return null;
	}	
	
	@Override
	public void onServiceConnected(){
		FamilyPhotoCache cache = new FamilyPhotoCache();
		memberList.setAvatarCache(cache);
		// Because everyone is selected at the start, an immediate send goes to the whole group.
		sendToAll();
		updateRecipientToList();
	}
	
	/**
	 * Toggles one member. From "all", tapping Ann leaves only Ann, and tapping Bob then gives Ann
	 * and Bob. Tapping Ann again leaves Bob, and tapping Bob empties the list, which falls back to
	 * everyone.
	 */
	private void selectSingleMember(FamilyMember member, View view){		
		Log.d(logTag,"singleMemberSelection:"+member.getFirstName());
		if(allSelected){
			removeAllRecipients();
			allSelected=false;
			memberList.setMembersHighlighted(false);
			addRecipient(member);
			memberList.setMemberSelected((ImageView)view, member, true);

		}else if(recipients.contains(member)){
			removeRecipient(member);
			memberList.setMemberSelected((ImageView)view, member, false);
			Log.d(logTag,"mRecipients cnt:"+recipients.size());
			if(recipients.size() == 0){
				sendToAll();
				memberList.setAllHighlighted(true);	
			}
		}else{
			addRecipient(member);
			memberList.setMemberSelected((ImageView)view, member, true);
		}
	}


	
	@Override
    protected void onStop() {
    	super.onStop();
    }


	/** A tap on a member's photo narrows or widens the recipients. */
	static class GroupSelectionCallback implements MemberSelectionCallback {
		private final GroupMessageActivity activity;

		GroupSelectionCallback(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void onMemberSelected(FamilyMember member, View view) {
			activity.selectSingleMember(member, view);
			activity.updateRecipientToList();
		}
	}

	/** Send is enabled while the composer holds text. */
	static class ComposerTextWatcher implements TextWatcher {
		private final GroupMessageActivity activity;

		ComposerTextWatcher(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void afterTextChanged(Editable s) {
			// Whitespace-only text keeps Send disabled: "  " has length 0 after trim.
			activity.findViewById(R.id.btn_send).setEnabled(s.toString().trim().length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/** The text stays as it is while the message is being sent. */
	static class ComposerInputFilter implements InputFilter {
		private final GroupMessageActivity activity;

		ComposerInputFilter(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Returning the replaced part of dest keeps the text as it was, so nothing changes.
			// Returning null accepts the edit unchanged, as InputFilter defines.
			return activity.sending ? dest.subSequence(dstart, dend) : null;
		}
	}

	/** Back on the keyboard closes the composer, sliding it down. */
	static class ComposerImeBackListener implements ImeBackListener {
		private final GroupMessageActivity activity;

		ComposerImeBackListener(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void onImeBack(EditTextBackEvent ctrl, String text) {
			activity.contentView.startAnimation(activity.slideDownAnimation);
		}
	}

	/**
	 * Hands the text to the service for everyone, or for the picked members only, then slides the
	 * composer away.
	 */
	static class SendClickListener implements View.OnClickListener {
		private final GroupMessageActivity activity;

		SendClickListener(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// Because of this check, a second tap before the activity closes does nothing, so only
			// one message is sent.
			if (activity.sending) return;
			activity.sending = true;
			Metrics.event(MESSAGE_VIEW_SEND);
			Intent sendMessage = new Intent(activity.getPackageName() + ".service.SEND_MESSAGE");
			sendMessage.putExtra("com.miritec.service.MESSAGE", activity.messageComposer.getText().toString());
			// The receiver IDs extra is added only for a partial selection and is left out when
			// everyone is selected.
			if (!activity.allSelected) {
				ArrayList<String> receiverIds = new ArrayList<String>();
				for (Object r : activity.recipients) {
					receiverIds.add(((FamilyMember) r).getUserID());
				}
				sendMessage.putStringArrayListExtra("com.miritec.service.RECEIVER_IDS", receiverIds);
			}
			activity.startService(sendMessage);
			activity.sendingToast.show();
			// SlideDownListener finishes the activity when this animation ends, which closes the
			// screen after the send is handed to the service.
			activity.contentView.startAnimation(activity.slideDownAnimation);
		}
	}

	static class SlideUpListener implements Animation.AnimationListener {
		SlideUpListener(GroupMessageActivity activity) {
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}
	}

	/** The composer closes once it has slid down. */
	static class SlideDownListener implements Animation.AnimationListener {
		private final GroupMessageActivity activity;

		SlideDownListener(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			activity.finish();
		}
	}

	/** Opens the keyboard on the composer. */
	static class FocusRunnable implements Runnable {
		private final GroupMessageActivity activity;

		FocusRunnable(GroupMessageActivity activity) {
			this.activity = activity;
		}

		public void run() {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(activity.messageComposer, 0);
		}
	}
}
