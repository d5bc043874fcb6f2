package com.miritec.android.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.res.AnimRes;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.ui.family.AvatarCache;
import com.miritec.android.ui.family.FamilyPhotoStrip;
import com.miritec.android.ui.family.MemberSelectionCallback;
import com.miritec.android.util.Logger;

import java.util.List;

/**
 * Recipients are either everyone (allSelected, with a copy of all members) or an explicit set of
 * picks that is never empty.
 */
public class GroupMessageActivity extends BaseActivity  implements MemberLookup{

	protected final String logTag = "GroupMessageActivity";
	protected boolean sending;
	static String MESSAGE_VIEW_SEND = "message-view-send";
	static String MESSAGE_VIEW_SEND_1 = "message-view-send-1";
	static String MESSAGE_VIEW_SEND_2 = "message-view-send-2";
	
	TopBarController header;
	EditTextBackEvent messageComposer;
	private TextView toListView;
	private FamilyPhotoStrip memberList;	
	private LinearLayout familyMemberPhotos;
	List recipients;
	View contentView;
	private Animation slideUpAnimation;
	Toast sendingToast;
	Animation slideDownAnimation;
	boolean allSelected;
	
    MemberSelectionCallback selectionCallback = new GroupSelectionCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);

		// The layout must be inflated before the findViewById calls below.
		super.initContent(savedInstanceState, LayoutRes.group_message_composer);
		
		// This is the root of the inflated layout. The header and the slide animations act on it.
		contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		
		header = new TopBarController(contentView);
		header.setButtonVisibility(View.GONE);
		header.setTitle(getResources().getString(StringRes.new_message));
		header.setMode(TitleBarMode.NONE);

		header.apply();
		sending = false;
		
		toListView = (TextView) findViewById(IdRes.to_list);
		familyMemberPhotos = (LinearLayout)findViewById(IdRes.family_members_photos);
		messageComposer = (EditTextBackEvent) findViewById(IdRes.msg_composer_text);	
		
		messageComposer.addTextChangedListener(new ComposerTextWatcher(this));
		final ComposerInputFilter ipf = new ComposerInputFilter(this);
		messageComposer.setOnEditTextImeBackListener(new ComposerImeBackListener(this));
		
		InputFilter[] filters;
		// The composer filter is added after any filters already set. For example, one existing
		// filter gives an array of two, with ours at index 1.
		if(messageComposer.getFilters() == null){
			filters = new InputFilter[1];
			filters[filters.length -1] = ipf;
			
		}else{
			filters = new InputFilter[messageComposer.getFilters().length+1];
			System.arraycopy(messageComposer.getFilters(), 0, filters, 0, messageComposer.getFilters().length);
			filters[filters.length -1] = ipf;
		}
		
		messageComposer.setFilters(filters);
		
		
		header.getSendButton().setOnClickListener(new SendClickListener(this));
			
		slideUpAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_up_from_bottom);		
		slideUpAnimation.setAnimationListener(new SlideUpListener(this));		
		sendingToast = Toast.makeText(getApplicationContext(), getResources().getString(StringRes.sending_message), Toast.LENGTH_SHORT);
		sendingToast.setGravity(Gravity.CENTER, 0, 0);
				
		slideDownAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_down_to_bottom);
		slideDownAnimation.setAnimationListener(new SlideDownListener(this));
    }	
    @Override
    protected void onStart() {
    	super.onStart();
    	// The slide-up plays on every onStart, including on return from another activity.
    	contentView.startAnimation(slideUpAnimation);
    	
    	// The strip is rebuilt on every start. onServiceReady later replaces the avatar cache
    	// passed here.
    	memberList = new FamilyPhotoStrip(familyMemberPhotos, this, selectionCallback, MapHostListener.getAvatarCache(), false);
    }
    @Override
    protected void onResume(){
    	super.onResume();
    	messageComposer.requestFocus();
		messageComposer.postDelayed(new FocusRunnable(this), 500);
    }    

    @Override
    public void onBackPressed(){
    	Logger.verbose(logTag,"back pressed");
		finish();
    }
    
    protected void sendToAll(){
		//Sending message to everybody
		Logger.debug(logTag, "sendToAll");
		// The list is cloned so that adding or removing recipients does not change the strip's own
		// member list.
		recipients = (List) memberList.getMembers().clone();
		// Individual highlights are cleared first, then the whole strip is highlighted as one.
		memberList.setMembersHighlighted(false);	
		allSelected=true;
		memberList.setAllHighlighted(true);
    }
    
    protected void removeAllRecipients(){
    	Logger.debug(logTag,"removeAllRecipients");
		// recipients stays null until sendToAll first runs, so this and the add and remove methods
		// need onServiceReady to have happened.
		recipients.clear();
    }

    protected void addRecipient(FamilyMember f){
    	Logger.debug(logTag,"addRecipient:"+f.getFirstName());
		recipients.add(f);
    }
    
    protected void removeRecipient(FamilyMember f){
    	Logger.debug(logTag,"removeRecipient:"+f.getFirstName());
		recipients.remove(f);
    }
    
    
    protected void updateRecipientToList() {
		Logger.debug(logTag,"updateRecipientToList");
		if(allSelected){
			Logger.debug(logTag,"recipient list: All");
			toListView.setText(StringRes.all);
		}else{
			// Names are joined with ", ". For example, Ann and Bob give "Ann, Bob", and no
			// recipients gives empty text.
			String recipList = new String("");
			for(Object r : recipients){
				if(!TextUtils.isEmpty(recipList)){
					recipList = recipList.concat(", ");
				}
				FamilyMember recipient = (FamilyMember)r;
				Logger.debug(logTag,"adding recipient: " + recipient.getFirstName());
				recipList = recipList.concat(recipient.getFirstName());
			}
			Logger.debug(logTag,"recipient list: " + recipList);			
			toListView.setText(recipList);	
		}
	}
    

	@Override
	public FamilyMember getMemberByName(String member) {		
		// Lookups are not supported here. Both methods always return null.
		return null;
	}

	@Override
	public String[] getMemberNames(FamilyMember member) {		
		return null;
	}	
	
	@Override
	public void onServiceReady(){
		AvatarCache cache = MapHostListener.getAvatarCache();
		memberList.setAvatarCache(cache);
		// When the service is ready, the composer starts with everyone selected.
		sendToAll();
		updateRecipientToList();
	}
	
	/**
	 * The view must be the member's ImageView from the strip.
	 */
	private void selectSingleMember(FamilyMember member, View view){		
		Logger.debug(logTag,"singleMemberSelection:"+member.getFirstName());
		// The first tap while everyone is selected narrows the selection to just that member.
		if(allSelected){
			removeAllRecipients();
			allSelected=false;
			memberList.setMembersHighlighted(false);
			addRecipient(member);
			memberList.setMemberSelected((ImageView)view, member, true);

		}else if(recipients.contains(member)){
			removeRecipient(member);
			memberList.setMemberSelected((ImageView)view, member, false);
			Logger.debug(logTag,"mRecipients cnt:"+recipients.size());
			// Removing the last pick falls back to everyone, so the list never stays empty.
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

}
