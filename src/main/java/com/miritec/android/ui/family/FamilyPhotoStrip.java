/*
 * Builds one square ImageView per family member, taken from the activity's service, into the given
 * LinearLayout. Each view shows the cached photo, or a placeholder with the member's first name
 * drawn over it. A tap hands the member and its view to the callback, which can mark it with
 * setMemberSelected. The members list holds the same order as the views, and the highlight methods
 * only change background colours.
 */
package com.miritec.android.ui.family;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.RemoteException;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.utils.Log;

import java.util.ArrayList;

/**
 * Row of family member photos to pick from, filled from the activity's service like
 * {@link FamilyGallery}; a highlighted photo or row has a coloured frame.
 */
public class FamilyPhotoStrip {
    private static final String LOG_CAT = "FamilyPhotoStrip";
    private static final int HIGHLIGHT = Color.rgb(255, 160, 0);
    private final LinearLayout container;
    private final BaseActivity activity;
    private final MemberSelectionCallback callback;
    private final ArrayList<FamilyMember> members = new ArrayList<FamilyMember>();

    /** The last argument is the one the group message screen passes (false); nothing in the strip depends on it. */
    public FamilyPhotoStrip(LinearLayout container, BaseActivity activity, MemberSelectionCallback callback, FamilyPhotoCache photoCache, boolean unused) {
        this.container = container;
        this.activity = activity;
        this.callback = callback;
        setAvatarCache(photoCache);
    }

    /** Rebuilds the photos from the service's family with this cache; nothing while unbound. */
    public void setAvatarCache(FamilyPhotoCache photoCache) {
        // The service is null until the activity is bound, so a call before binding returns early
        // and leaves the old views and list in place. Calling again once bound fills the strip.
        if (activity.getService() == null) return;
        container.removeAllViews();
        members.clear();
        try {
            for (String userId : activity.getService().getFamilyUserIDs()) {
                final FamilyMember member = activity.getService().getFamilyMember(userId);
                final ImageView image = new ImageView(activity);
                // 50 dp square: at a density of 1.5 each photo is 75 px.
                int size = (int) (50 * activity.getResources().getDisplayMetrics().density);
                image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                // The 3 px padding is not scaled by density. The background colour shows through
                // it, which is what appears as the highlight frame.
                image.setPadding(3, 3, 3, 3);
                Bitmap photo = photoCache.getFamilyPhoto(activity, userId);
                if (photo != null) {
                    image.setImageBitmap(photo);
                } else {
                    TextPaint paint = new TextPaint();
                    // 10 dp text for the first name drawn over the placeholder image.
                    paint.setTextSize(10 * activity.getResources().getDisplayMetrics().density);
                    image.setImageDrawable(new LayerDrawable(new Drawable[] {
                            activity.getResources().getDrawable(R.drawable.member_photo), new TitleDrawable(member.getFirstName(), paint)}));
                }
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // member and image are final per pass of the loop, so each listener
                        // reports its own member and view.
                        callback.onMemberSelected(member, image);
                    }
                });
                members.add(member);
                container.addView(image);
            }
        } catch (RemoteException e) {
            // A RemoteException from any call ends the loop. Members added before it stay in both
            // the strip and the list.
            Log.e(LOG_CAT, "Could not retrieve family members", e);
        }
    }

    public ArrayList<FamilyMember> getMembers() {
        return members;
    }

    public void setMemberSelected(ImageView view, FamilyMember member, boolean selected) {
        view.setBackgroundColor(selected ? HIGHLIGHT : Color.TRANSPARENT);
    }

    public void setMembersHighlighted(boolean highlighted) {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setBackgroundColor(highlighted ? HIGHLIGHT : Color.TRANSPARENT);
        }
        // Clearing the members clears the whole strip's highlight as well.
        if (!highlighted) setAllHighlighted(false);
    }

    public void setAllHighlighted(boolean highlighted) {
        // Colours the container itself, so the frame shows around the whole row wherever photos do
        // not cover it.
        container.setBackgroundColor(highlighted ? HIGHLIGHT : Color.TRANSPARENT);
    }
}
