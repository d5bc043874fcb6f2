/*
 * Troubleshooting hub for a family member whose location has gone stale. onCreate sets up the top
 * bar and disables the send-instructions button, and setupViews points four rows at the four guide
 * screens. Everything that needs the member waits for onServiceConnected, which reads
 * getFamilyMember(), fills the status and prompt texts with the first name, builds the avatar and
 * attaches the view, profile and send-instructions listeners. The three static listener classes
 * each keep the activity and either the member or its uid and start another activity with that
 * value as an extra.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.Utils;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.MemberBadgeDrawable;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.family.ResendInviteActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

public class TroubleshootingStaleLocationActivity extends BaseFamilyMemberActivity {

	/**
	 * Created anew on every onServiceConnected call and used only there, to look up the member's
	 * photo by uid.
	 */
	private FamilyPhotoCache avatarCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.stale_location_troubleshooting_guide);
		setBackTitle(getString(R.string.troubleshooting_guide_title));
		TextView title = (TextView) findViewById(R.id.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.troubleshooting_guide_title));
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);
        // Stays disabled until onServiceConnected enables it and attaches its click listener,
        // since sending needs the member's uid.
        findViewById(R.id.sendInstructionsBtn).setEnabled(false);
		setupViews();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rerunning setupViews resets the second status line and replaces the four row listeners;
		// the member-specific views are left as they were.
		setupViews();
	}
	
	/**
	 * Fills the text that does not depend on the member and points the four guide rows at
	 * CheckTheBasicsActivity, ConfirmProperSettingsActivity, RestartAndReinstallActivity and
	 * ContactSupportActivity, each through an explicit Intent.
	 */
	private void setupViews() {
		TextView connectionStatusTv = (TextView) findViewById(R.id.connection_status_line2);
		connectionStatusTv.setText(getString(R.string.member_view_connection_has_been_lost_line2));
		findViewById(R.id.check_the_basics_layout).setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v) { 
				startActivity(new Intent(TroubleshootingStaleLocationActivity.this, CheckTheBasicsActivity.class));
	    	}
		});
		findViewById(R.id.confirm_proper_settings_layout).setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v) { 
				startActivity(new Intent(TroubleshootingStaleLocationActivity.this, ConfirmProperSettingsActivity.class));
	    	}
		});
		findViewById(R.id.restart_and_reinstall_layout).setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v) { 
				startActivity(new Intent(TroubleshootingStaleLocationActivity.this, RestartAndReinstallActivity.class));
	    	}
		});
		findViewById(R.id.contact_support_layout).setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v) { 
				startActivity(new Intent(TroubleshootingStaleLocationActivity.this, ContactSupportActivity.class));
	    	}
		});
	}
	
	@Override
	public void onServiceConnected() {
		findViewById(R.id.sendInstructionsBtn).setEnabled(true);
		// Every use of member.firstName and member.uid below needs a member; a null here would
		// throw.
		final FamilyMember member = getFamilyMember();
		
		TextView connectionStatusTv = (TextView) findViewById(R.id.connection_status_line1);
		connectionStatusTv.setText(String.format(getString(R.string.member_view_connection_has_been_lost_line1), 
			member.firstName));
		
		// Generate "send instructions" string
		TextView sendInstructionsTv = (TextView) findViewById(R.id.send_instructions);
		String sendInstructionsString = 
			String.format(getString(R.string.troubleshooting_guide_view_send_instructions_question), 
			member.firstName);
		sendInstructionsTv.setText(sendInstructionsString);
		
		// Generate "view this person" string
		TextView viewTv = (TextView) findViewById(R.id.txt_view_this_person);
		// The u tags make Html.fromHtml underline the sentence, and with the blue color below it
		// reads as a link; the listener keeps this member object for later taps.
		String viewString = "<u>" + String.format(getString(R.string.member_view_view_this_person), member.firstName) +  "</u>";
		viewTv.setText(Html.fromHtml(viewString));
		viewTv.setTextColor(Color.BLUE);
		viewTv.setOnClickListener(new ViewPersonClickListener(this, member));
		
		avatarCache = new FamilyPhotoCache();
		
		ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
		
		// Clear the image view
		imgAvatar.setBackgroundColor(Color.TRANSPARENT); 
		// Sizes the view to 50 density-independent pixels square: at a density of 2.0 that is
		// (int)(50 * 2.0) = 100 pixels a side, while the margins set next are raw pixels.
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams((int) (50 * imgAvatar.getResources().getDisplayMetrics().density), 
			(int) (50 * imgAvatar.getResources().getDisplayMetrics().density));
		pm.setMargins(4, 2, 4, 4);
		imgAvatar.setLayoutParams(pm);
		
		imgAvatar.setTag(member.uid);			
		Drawable avatarDrawable = null;
		// These bounds are 50 by 50 raw pixels, not scaled by density like the view size above,
		// and are applied only to the photo drawable.
		Rect bounds = new Rect(0, 0, 50, 50);
		// A null result means no photo is stored for this uid and selects the placeholder branch
		// below.
		Bitmap avatar = avatarCache.getFamilyPhoto(this, member.uid);
		
		if (avatar != null) {
			avatarDrawable = new RoundRectDrawable(new BitmapDrawable(avatar), 8);
			avatarDrawable.setBounds(bounds);
		} 

		// No avatar drawable present, use the placeholder and set the first name
		if (avatarDrawable == null) {
			Drawable base = imgAvatar.getResources().getDrawable(
				R.drawable.member_photo);
			
			// The whole first name is drawn, not just initials.
			String firstName = member.firstName;
			// The 10 is scaled by display density, so at a density of 1.5 the name is drawn at 15
			// pixels.
			float textSize = 10;
			float scale = imgAvatar.getResources().getDisplayMetrics().density;
			TextPaint textPaint = new TextPaint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(textSize * scale);
			textPaint.setTypeface(Typeface.SANS_SERIF);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			TitleDrawable nameDrawable = new TitleDrawable(firstName, textPaint);
			
			// LayerDrawable draws layers in array order, so the name is painted over the
			// placeholder image.
			Drawable [] layers =  {base, nameDrawable };
			avatarDrawable = new LayerDrawable( layers );
		}
		
		// In either case the member badge is layered last, over the photo or placeholder, and the
		// pair becomes the view background.
		Drawable [] layers = {avatarDrawable, new MemberBadgeDrawable(this, member) };
		imgAvatar.setBackgroundDrawable(new LayerDrawable(layers));
		
		// With a photo, the rounded bitmap from Utils is also set as the image content, which
		// ImageView draws over the background layers.
		if (avatar != null) {
			imgAvatar.setImageBitmap(Utils.getRoundedCornerBitmap(avatar, true));			
		}

		// These listeners are built here rather than in setupViews because each needs the member,
		// which is only read once the service is connected.
		findViewById(R.id.viewThisPersonProfileLinearLayout).setOnClickListener(new ProfileClickListener(this, member));
		String memberId = member.uid;
		
		
		findViewById(R.id.sendInstructionsBtn).setOnClickListener(new SendInstructionsClickListener(this, memberId));
	}

	/** Shows the member on the family map. */
	static class ViewPersonClickListener implements OnClickListener {
		private final TroubleshootingStaleLocationActivity activity;
		private final FamilyMember member;

		ViewPersonClickListener(TroubleshootingStaleLocationActivity activity, FamilyMember member) {
			this.activity = activity;
			this.member = member;
		}

		/**
		 * Starts MainActivity with the member's uid under the com.miritec.push.USER_ID extra key.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("com.miritec.push.USER_ID", member.uid);
			activity.startActivity(intent);
		}
	}

	/** Opens the member's profile. */
	static class ProfileClickListener implements OnClickListener {
		private final TroubleshootingStaleLocationActivity activity;
		private final FamilyMember member;

		ProfileClickListener(TroubleshootingStaleLocationActivity activity, FamilyMember member) {
			this.activity = activity;
			this.member = member;
		}

		/**
		 * Passes the whole FamilyMember object under EXTRA_FAMILY_MEMBER; putExtra accepts it only
		 * because the type matches one of its overloads, such as Parcelable or Serializable.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(activity, MemberPreferencesActivity.class);
			intent.putExtra(EXTRA_FAMILY_MEMBER, member);
			activity.startActivity(intent);
		}
	}

	/** The instructions go to the member as a new invite to the app. */
	static class SendInstructionsClickListener implements OnClickListener {
		private final TroubleshootingStaleLocationActivity activity;
		private final String memberId;

		SendInstructionsClickListener(TroubleshootingStaleLocationActivity activity, String memberId) {
			this.activity = activity;
			this.memberId = memberId;
		}

		/**
		 * The Intent comes from the activity's createIntent rather than a plain constructor, and
		 * only the uid goes along, under EXTRA_USERID.
		 */
		public void onClick(View v) {
			Intent intent = activity.createIntent(ResendInviteActivity.class);
			intent.putExtra(EXTRA_USERID, memberId);
			activity.startActivity(intent);
		}
	}
}
