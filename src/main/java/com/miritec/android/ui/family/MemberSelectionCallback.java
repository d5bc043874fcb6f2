package com.miritec.android.ui.family;

import android.view.View;

import com.miritec.android.data.family.FamilyMember;

/**
 * Told when a member's photo in a {@link FamilyPhotoStrip} is tapped; the view is its ImageView.
 */
public interface MemberSelectionCallback {
	/**
	 * view is the ImageView that was tapped, so the receiver can frame it.
	 */
	void onMemberSelected(FamilyMember member, View view);
}
