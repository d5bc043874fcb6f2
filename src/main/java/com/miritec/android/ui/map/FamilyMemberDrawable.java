/*
 * Builds the map marker for a family member: a shared nine-patch frame holding either the member's
 * cached photo or, when the cache has none, a placeholder image with the first name written over
 * it. The constructor picks the inner drawable once. draw() then stretches the frame over the
 * current bounds and insets the inner drawable inside it, so callers must call setBounds first.
 * Intrinsic and minimum sizes all come from the frame. drawMemberAtCenter renders one marker onto
 * a new bitmap the size of a given background, for use outside any overlay.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.CompatUtils;

/**
 * This draws a marker showing the user location using the map.
 * 
 */
public class FamilyMemberDrawable extends Drawable {

    // Background image for the marker
    private static NinePatchDrawable background;

    // Photo of the user centered on the marker
    private Drawable photoDrawable;

    // Opacity of this item
    private int opacity = 255;

    public FamilyMemberDrawable(Context ctx, FamilyPhotoCache cache, String userId, String firstName) {
        // The frame is static, so it is loaded once from whichever context builds the first
        // instance and then shared by every marker.
        if (background == null) {
            background = (NinePatchDrawable) ctx.getResources().getDrawable(R.drawable.avatar_background);
        }

        // Get a photo from the cache.
        Bitmap photo = cache.getFamilyPhoto(ctx, userId);
        if (photo == null) {
            // Photo not available so draw a placeholder
            Drawable memberPhoto = ctx.getResources().getDrawable(R.drawable.member_photo);

            TextPaint textpaint = new TextPaint();
            textpaint.setColor(Color.BLACK);
            // The name text is sized at 10 density-independent units, so it is 20 pixels at a
            // density of 2.
            textpaint.setTextSize(10 * ctx.getResources().getDisplayMetrics().density);
            textpaint.setTypeface(Typeface.SANS_SERIF);
            textpaint.setAntiAlias(true);
            TitleDrawable textDrawable = new TitleDrawable(firstName, textpaint);

            // Layers draw in array order, so the name text is painted over the placeholder image.
            Drawable[] layers = new Drawable[2];
            layers[0] = memberPhoto;
            layers[1] = textDrawable;
            photoDrawable = new LayerDrawable(layers);
        } else {
            // Photo loaded so draw it
            Drawable memberPhoto = new BitmapDrawable(photo);
            photoDrawable = new RoundRectDrawable(memberPhoto, 8);
        }
    }

    /**
     * Assist code that can draw a marker not associated with an actual overlay.
     * 
     * @param ctx
     * @param background
     * @param familyCache
     * @param member
     */
    public static Bitmap drawMemberAtCenter(
            Context ctx,
            Bitmap background,
            FamilyPhotoCache familyCache,
            FamilyMember member) {

        // The result has the background's size; the background is copied in first and the marker
        // is drawn on top of it.
        Bitmap bitmap = Bitmap.createBitmap(
                background.getWidth(),
                background.getHeight(),
                Bitmap.Config.ARGB_8888);
        FamilyMemberDrawable member_img = new FamilyMemberDrawable(ctx, familyCache, member.uid, member.firstName);

        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint();
        canvas.drawBitmap(background, 0, 0, bgPaint);
        
        int w = member_img.getIntrinsicWidth(), h = member_img.getIntrinsicHeight();
        int x = (bitmap.getWidth() - w) / 2;
        // y puts the marker's bottom edge at the vertical middle rather than centering it: for a
        // 100x120 background and a 40x50 marker, x = 30 and y = 10, so the marker spans 30..70
        // across and 10..60 down.
        int y = (bitmap.getHeight()/2)-h;
        member_img.setBounds(x, y, x + w, y + h);

        member_img.draw(canvas);
        
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore bracket the density change so the caller's canvas returns to its prior
        // state.
        canvas.save();
        CompatUtils.setDensityDefault(canvas);

        Rect bounds = getBounds();
        background.setBounds(bounds);
        background.draw(canvas);

        // Set the size and location of the photo 
        int pad = 5;
        // The photo is inset 5 on the left and top, 4 on the right and 14 at the bottom; with
        // bounds 0,0,60,80 it lands at 5,5,56,66.
        photoDrawable.setBounds(
                bounds.left + pad,
                bounds.top + pad,
                bounds.right - (pad - 1),
                bounds.bottom - ((pad * 3) - 1));
        photoDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return background.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return background.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }

    @Override
    public void setColorFilter(ColorFilter arg0) {
    }

    @Override
    public void setAlpha(int alpha) {
        opacity = alpha;
    }

    @Override
    public int getOpacity() {
        // Reports translucent regardless of the value stored by setAlpha.
        return PixelFormat.TRANSLUCENT;
    }
}
