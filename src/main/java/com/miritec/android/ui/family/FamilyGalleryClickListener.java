/*
 * Callbacks the gallery fires when the add tile or a member tile is tapped.
 */
package com.miritec.android.ui.family;

import com.miritec.android.data.family.FamilyMember;

public interface FamilyGalleryClickListener {
    public void onNewMemberClick();

    public void onExistingMemberClick(FamilyMember member);
}
