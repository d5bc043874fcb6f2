package com.miritec.android.ui;

import com.miritec.android.data.family.FamilyMember;

/**
 * Finds family members by name for a screen that picks them.
 */
public interface MemberLookup {
	/**
	 * Takes the name shown on the picker.
	 */
	FamilyMember getMemberByName(String name);

	String[] getMemberNames(FamilyMember member);
}
