/*
 * Lets the user pan and zoom an image passed in by URI as the intent data, and returns the visible
 * region as a bitmap. onStart creates a fresh loading task and onResume runs it only if it has not
 * yet been executed, so each start triggers one background load whose result goes into the
 * pannable view. Save draws the view into a bitmap, puts it in the intent as EXT_IMG and returns
 * RESULT_OK; cancel and a failed load return RESULT_CANCELED.
 */
package com.miritec.android.ui.emergency;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Metrics;

import java.io.FileNotFoundException;

public class ZoomCropActivity extends BaseActivity {

    private static final String LOG_TAG = "ZoomCropActivity";

    /**
     * Extra key under which the cropped bitmap is returned in the result intent.
     */
    public static final String EXT_IMG = "img_profile";

    private ReadImageTask readImageTask;
    
    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("miniprofile-profile-photo-upload");
        // A task that has already run is no longer PENDING, so a resume without a new onStart does
        // not reload the image.
        if (readImageTask != null && readImageTask.getStatus() == AsyncTask.Status.PENDING) {
            readImageTask.execute(getIntent().getData());
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.image_upload_screen);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent_blue);
        PannableImageView image = (PannableImageView) findViewById(R.id.img);
        // Wiring the zoom controls here, before the load can finish, lets setImage disable zoom
        // out without a null controller.
        image.setZoomControl((ZoomControls) findViewById(R.id.zoom));
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PannableImageView image = (PannableImageView) findViewById(R.id.img);
                // Captures only what is visible in the view at its current pan and zoom, which
                // gives the cropped result, at the view's size in dips so that the result stays
                // small enough to be passed back.
                float density = getResources().getDisplayMetrics().density;
                // E.g. a 600×600 pixel view at density 2 gives a 300×300 bitmap, and the canvas
                // scale of 0.5 fits the whole view into it.
                Bitmap bmp = Bitmap.createBitmap((int) (image.getWidth() / density), (int) (image.getHeight() / density), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.scale(1 / density, 1 / density);
                image.draw(canvas);
                getIntent().putExtra(EXT_IMG, bmp);
                setResult(RESULT_OK, getIntent());
                finish();
                bmp.recycle();
            }
        });
        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZoomCropActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        readImageTask = new ReadImageTask(); 
    }
    
    private class ReadImageTask extends AsyncTask<Uri, Void, Bitmap> {
        
        @Override
        protected Bitmap doInBackground(Uri... uris) {
            Bitmap bitmap = null;
            try {
                bitmap = FileProvider.loadBitmap(
                        getContentResolver().openInputStream(getIntent().getData()),
                        getContentResolver().openInputStream(getIntent().getData()));
            } catch (FileNotFoundException e) {
                // A missing file leaves bitmap null, which onPostExecute turns into a cancelled
                // result.
                Log.e(LOG_TAG, "Could not load photo", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                // The result is set before finish so the caller gets RESULT_CANCELED; the toast is
                // built from the application context, which outlives the finishing activity.
                setResult(RESULT_CANCELED);
                finish();
                Toast toast = Toast.makeText(getApplicationContext(), "Can't load picture", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            } else {
                PannableImageView pannable = (PannableImageView) findViewById(R.id.img);
                pannable.setImage(bitmap);
            }
        }
    }
}
