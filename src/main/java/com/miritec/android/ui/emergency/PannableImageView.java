/*
 * Shows a bitmap through an image matrix that the user can drag, and zoom with a separate
 * ZoomControls widget. A touch down snapshots the matrix and start point, later moves reapply the
 * drag offset to that snapshot and clamp it so the image keeps covering the view, and a nearly
 * still release counts as a click. setZoomControl must be called before setImage, which scales the
 * image to fill the layout and disables zoom out. Zoom buttons scale the current matrix by fixed
 * factors and track a step count between 0 and 10.
 */
package com.miritec.android.ui.emergency;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

public class PannableImageView extends ImageView {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "PannableImageView";

    ZoomControls zoomController;
    
    /**
     * Last factor applied by a zoom button, not the total scale.
     */
    float scale = 1;
    /**
     * Net number of zoom-in steps; buttons are disabled at the bounds.
     */
    int zoom = 0;
    protected static final int ZOOM_MAX = 10;

    protected static final int ZOOM_MIN = 0;
    
    /**
     * Close to the reciprocal of 1.2, so one step in then one out returns almost to the same scale
     * (1.2 × 0.833 = 0.9996).
     */
    private static final float ZOOM_OUT_SCALE_FACTOR = 0.833f;
    private static final float ZOOM_IN_SCALE_FACTOR = 1.2f;
    
    Context context;
    Matrix matrix = new Matrix();
    /**
     * Matrix at the start of the current gesture; each move is computed from it so drag offsets
     * don't accumulate.
     */
    Matrix savedMatrix = new Matrix();
    PointF start = new PointF();

    public PannableImageView(Context context) {
        super(context);
        super.setClickable(true);
        this.context = context;
        init();
    }
    
    public PannableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        init();
    }
    
    protected void init() {
        // Starts with a one-pixel offset, which setImage's scaling and centering are then applied
        // on top of.
        matrix.setTranslate(1,1);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    break;
                // A release within 8 pixels of the start on both axes is treated as a tap; control
                // then continues into the move case so the final position is applied and clipped.
                case MotionEvent.ACTION_UP:
                    int xDiff = (int) Math.abs(event.getX() - start.x);
                    int yDiff = (int) Math.abs(event.getY() - start.y);
                    if (xDiff < 8 && yDiff < 8)
                        performClick();
                case MotionEvent.ACTION_MOVE:
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

                    //clip the translation to the image bounds
                    float[] topleft = {0, 0};
                    matrix.mapPoints(topleft);
                    if (topleft[0] > 0) {
                        matrix.postTranslate(-topleft[0], 0);
                    }
                    if (topleft[1] > 0) {
                        matrix.postTranslate(0, -topleft[1]);
                    }
                    // The mapped bottom-right corner must likewise reach the view's right and
                    // bottom edges; for an image smaller than the view this second shift wins and
                    // aligns it to those edges.
                    float[] bottomRight = {getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()};
                    matrix.mapPoints(bottomRight);
                    if (bottomRight[0] < getWidth()) {
                        matrix.postTranslate(getWidth() - bottomRight[0], 0);
                    }
                    if (bottomRight[1] < getHeight()) {
                        matrix.postTranslate(0, getHeight() - bottomRight[1]);
                    }
                break;
                }
                setImageMatrix(matrix);
                return true;
            }
        });
    }
    
    public void setImage(Bitmap bm) {
        super.setImageBitmap(bm);
        ViewGroup.LayoutParams params = getLayoutParams();
        int imageShortSide;
        if (bm.getWidth() < bm.getHeight()) {
            imageShortSide = bm.getWidth();
        } else {
            imageShortSide = bm.getHeight();
        }
        // The bitmap's short side is scaled to the layout's longer side so the image covers it; a
        // 400×300 bitmap in a 200×150 layout gets scale 200/300 ≈ 0.667 and is shifted by (−33,
        // −25) to center it. Needs explicit pixel width and height in the layout params.
        float scale = 1f * (params.width > params.height ? params.width : params.height) / imageShortSide;
        savedMatrix.set(matrix);
        
        matrix.set(savedMatrix);
        matrix.postScale(scale, scale);
        matrix.postTranslate((params.width - scale * bm.getWidth()) / 2, (params.height - scale * bm.getHeight()) / 2);
        setImageMatrix(matrix);
        // Requires setZoomControl to have run first, or zoomController is null.
        zoomController.setIsZoomOutEnabled(false);
    }
    
    public void setZoomControl(ZoomControls zoomControl) {
        zoomController = zoomControl;
        zoomController.setOnZoomInClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
    
                scale = ZOOM_IN_SCALE_FACTOR;
                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                // postScale without a pivot scales about the view's top-left, and the pan clamp is
                // only reapplied on the next touch.
                matrix.postScale(scale, scale);
                setImageMatrix(matrix);
                zoom++;
                // Reaching 10 disables zoom in; any other step re-enables zoom out, which may have
                // been off at 0.
                if (zoom == ZOOM_MAX) {
                    zoomController.setIsZoomInEnabled(false);
                } else {
                    zoomController.setIsZoomOutEnabled(true);
                }
            }
        });
        
        zoomController.setOnZoomOutClickListener(new OnClickListener() {
    
            public void onClick(View v) {
    
                scale = ZOOM_OUT_SCALE_FACTOR;
                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                matrix.postScale(scale, scale);
                setImageMatrix(matrix);
                zoom--;
                if (zoom == ZOOM_MIN) {
                    zoomController.setIsZoomOutEnabled(false);
                } else {
                    zoomController.setIsZoomInEnabled(true);
                }
            }
        });
    }
}
