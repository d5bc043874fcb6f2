/*
 * Builds a horizontal row of tappable tiles inside the given LinearLayout: one tile per family
 * user ID from the activity's service, then one "+" tile at the end. update() asks the service for
 * the ID list and the active member, and refreshMembers() clears the container and rebuilds every
 * tile. Each tile's tag carries either a user ID or "+", and one shared click listener uses that
 * tag to call the FamilyGalleryClickListener. A member tile shows the cached photo with rounded
 * corners, or a default image with the first name drawn over it. When at most one member exists, a
 * popup hint pointing at the "+" tile is posted, and it stays open until hideAddMemberHint()
 * dismisses it.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.RemoteException;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FamilyGallery {
    private static final String LOG_CAT = "FamilyGallery";
    private final BaseMapActivity activity;
    private final LinearLayout container;
    private final FamilyGalleryClickListener clickHandler;
    /**
     * Tile size in dips; layout params multiply it by display density, so 50 at density 2.0 gives
     * a 100 x 100 pixel tile.
     */
    private final int tileSize;
    /**
     * Replaced on every update() call, so tiles always read from the cache the caller passed in
     * most recently.
     */
    private FamilyPhotoCache photoCache;
    /**
     * Holds the popup currently on screen, or null when none is shown; the null check stops a
     * second hint from being created.
     */
    private PopupWindow hintAddMember = null;

    public FamilyGallery(LinearLayout container, FamilyGalleryClickListener clickHandler, FamilyPhotoCache photoCache) {
        this.container = container;
        // The container must have been inflated in a BaseMapActivity, or this cast throws
        // ClassCastException.
        activity = (BaseMapActivity) container.getContext();
        this.clickHandler = clickHandler;
        tileSize = 50;
        this.photoCache = photoCache;
    }

    /**
     * With no service bound, the list is empty, so only the "+" tile is built and the hint is
     * requested. On RemoteException the old tiles are left untouched and the error is only logged.
     */
    public void update(FamilyPhotoCache photoCache) {
        this.photoCache = photoCache;
        List<String> memList;
        try {
            FamilyMember activeUser = null;
            if (activity.getService() == null) {
                memList = new ArrayList<String>();
            } else {
                memList = activity.getService().getFamilyUserIDs();
                activeUser = activity.getService().getActiveFamilyMember();
            }
            // Admin is false whenever there is no service or no active member.
            refreshMembers(memList, activeUser != null && activeUser.isAdmin());
            container.invalidate();
        } catch (RemoteException e) {
            Log.e(LOG_CAT, "Could not retrieve family member list", e);
        }
    }

    public void hideAddMemberHint() {
        if (hintAddMember != null) {
            hintAddMember.dismiss();
            // Clearing the field lets a later showHintAddMember() create a fresh popup.
            hintAddMember = null;
        }
    }

    private void refreshMembers(List<String> memList, boolean isAdmin) {
        // Every call rebuilds from scratch, so tiles and their listeners never pile up across
        // updates.
        container.removeAllViews();

        final View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // The tag is set when the tile is built: a user ID for members, "+" for the add
                // tile.
                String userId = (String) view.getTag();
                Log.v(LOG_CAT, "User id clicked: " + userId);
                if ("+".equals(userId))
                    clickHandler.onNewMemberClick();
                else if (activity.getService() != null) {
                    try {
                        FamilyMember fm = activity.getService().getFamilyMember(userId);
                        if (fm != null)
                            clickHandler.onExistingMemberClick(fm);
                        else
                            Log.e(LOG_CAT, "Failed to get user: " + userId);
                    } catch (RemoteException e) {
                        Log.e(LOG_CAT, "Could not retrieve family member", e);
                    }
                }
            }
        };

        // Tiles appear in the same order as the service's ID list.
        for (String userId : memList) {
            ImageView image = buildImageViewForMember(userId);
            image.setOnClickListener(clickListener);
            container.addView(image);
        }

        if (true) {
            ImageView image = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (tileSize * image.getResources().getDisplayMetrics().density),
                    (int) (tileSize * image.getResources().getDisplayMetrics().density));
            // Margins are raw pixels, not dips, and are smaller than the member tiles' 4, 0, 4, 2.
            params.setMargins(2, 0, 2, 1);
            image.setLayoutParams(params);
            image.setTag("+");

            Drawable addDrawable = activity.getResources().getDrawable(R.drawable.family_add_member);
            image.setImageDrawable(addDrawable);

            image.setOnClickListener(clickListener);
            container.addView(image);

            // If only one member in the family, give a visual hint towards adding
            // the second member
            if (memList.size() > 1)
                hideAddMemberHint();
            else
                showHintAddMember();
        }
    }

    private ImageView buildImageViewForMember(final String userId) {
        ImageView image = new ImageView(activity);

        setFamilyMemberBitmap(image, userId);
        return image;
    }

    /**
     * Sizes and tags the tile, then picks its image. A cached photo is center-cropped into a
     * rounded drawable with 1 pixel padding. Without a photo, the member_photo drawable is layered
     * under the member's first name, drawn at 10 dips (20 pixels at density 2.0).
     */
    private void setFamilyMemberBitmap(ImageView image, String userId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (tileSize * image.getResources().getDisplayMetrics().density),
                (int) (tileSize * image.getResources().getDisplayMetrics().density));
        params.setMargins(4, 0, 4, 2);
        image.setLayoutParams(params);

        image.setTag(userId);

        Drawable drawable = null;
        Drawable photoDrawable = null;
        // The bounds use the raw tile size, not density-scaled pixels.
        Rect bounds = new Rect(0, 0, tileSize, tileSize);

        // The first request for a user ID may read the photo file from storage, and later requests
        // come from memory.
        Bitmap mainBitmap = photoCache.getFamilyPhoto(activity, userId);

        if (mainBitmap != null) {
            image.setPadding(1, 1, 1, 1);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoDrawable = new BitmapDrawable(mainBitmap);
            drawable = new RoundRectDrawable(photoDrawable, 8);
            drawable.setBounds(bounds);
        }

        // Fallback when the cache returned no bitmap for this ID.
        if (drawable == null) {
            drawable = image.getResources().getDrawable(R.drawable.member_photo);

            // The name stays empty when the service call throws RemoteException.
            String name = "";
            try {
                name = activity.getService().getFamilyMember(userId).getFirstName();
            } catch (RemoteException e) {
                Log.e(LOG_CAT, "Could not get first name", e);
            }
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(10 * image.getResources().getDisplayMetrics().density);
            textPaint.setTypeface(Typeface.SANS_SERIF);
            textPaint.setAntiAlias(true);
            TitleDrawable titleDraw = new TitleDrawable(name, textPaint);
            // LayerDrawable draws in array order, so the name text sits on top of the default
            // image.
            drawable = new LayerDrawable(new Drawable[]{drawable, titleDraw});
        }

        image.setImageDrawable(drawable);
    }

    /**
     * Posting delays the work until the container has been laid out. The checks run again inside
     * run() because things can change before it runs: the activity may be finishing, another hint
     * may exist, the row may not yet hold a member tile plus the "+" tile, or the container's
     * width may still be zero.
     */
    private void showHintAddMember() {
        if (hintAddMember == null) {
            container.post(new Runnable() {
                public void run() {
                    if (!activity.isFinishing() && hintAddMember == null && container.getChildCount() >= 2 && container.getWidth() != 0) {
                        TextView text = new TextView(activity.getApplicationContext());
                        text.setTextColor(Color.WHITE);
                        text.setGravity(Gravity.CENTER_VERTICAL);
                        text.setPadding(dipsToPixels(50),
                                dipsToPixels(2),
                                dipsToPixels(15),
                                dipsToPixels(2));
                        text.setText("Tap here to add a family member");
                        text.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.popup_arrow_left));
                        text.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(activity, AddFamilyActivity.class);
                                activity.startActivity(i);
                            }
                        });


                        if (!activity.isFinishing()) {
                            // The last child is the "+" tile, because refreshMembers() always adds
                            // it last.
                            View lastView = container.getChildAt(container.getChildCount() - 1);
                            // An unmeasured tile gives no popup and leaves the field null, so a
                            // later call can try again.
                            if (lastView.getWidth() != 0) {
                                int width = dipsToPixels(170);
                                int height = dipsToPixels(60);

                                hintAddMember = new PopupWindow(text, width, height);
                                hintAddMember.setAnimationStyle(0);
                                // An x offset of the tile's width puts the popup just right of the
                                // tile. The y offset centers it on the tile: a 100 pixel tile and
                                // a 120 pixel popup give -(220)/2 = -110, so the popup's top lands
                                // at 100 - 110 = -10 and its center at 50, matching the tile's
                                // center.
                                hintAddMember.showAsDropDown(lastView, lastView.getWidth(), -(lastView.getHeight() + height) / 2);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Converts a dip count to pixels for this activity's display.
     */
    private int dipsToPixels(int dips) {
        return Utils.convertDipsToPixels(activity, dips);
    }
}
