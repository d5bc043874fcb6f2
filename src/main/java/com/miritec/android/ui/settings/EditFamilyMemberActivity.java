/*
 * Edits one family member's name, email, phone, admin flag and photo. onCreate fills the form from
 * the member supplied by the base activity and from the photo cache. Tapping the avatar chains an
 * image pick into ZoomCropActivity and keeps the cropped bitmap in photoChosen until save.
 * SaveTask copies the form on the UI thread, sends the values and any new photo to the service,
 * syncs, and then returns the updated member as this activity's result. A failed save replaces the
 * single-use task so the user can retry.
 */
package com.miritec.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EditFamilyMemberActivity extends BaseFamilyMemberActivity
{
    private static final String LOG_TAG = "EditFamilyMemberActivity";

    /**
     * These request codes tell the two steps of the photo chain apart in onActivityResult: pick
     * first, then crop.
     */
    private static final int SELECT_PICTURE = 101;
    private static final int CROP_PICTURE = 102;

    private SaveTask saveTask;
    private FamilyPhotoCache photoCache;

    /**
     * Set on the UI thread by the crop result, then read and cleared on the worker thread during
     * save. A null value means no new photo is uploaded.
     */
    private Bitmap photoChosen;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle, R.layout.member_edit);
        FamilyMember member = getFamilyMember();

        photoCache = new FamilyPhotoCache();

        ImageView image = (ImageView)findViewById(R.id.img_avatar);
        // The cache is keyed by member uid. When it returns no photo, the layout's default avatar
        // stays.
        Bitmap photo = photoCache.getFamilyPhoto(this, member.uid);
        if (photo != null) {
            image.setImageBitmap(photo);
        }
        image.setOnClickListener(new SelectImageListener());

        EditText text = (EditText)findViewById(R.id.edit_name_first);
        text.setText(getFirstName());

        text = (EditText)findViewById(R.id.edit_name_last);
        text.setText(getLastName());

        TextView txtView = (TextView)findViewById(R.id.txt_email_label);
        // Only the label changes with the login type; the email field is filled and saved the same
        // way in both cases.
        if (member.isEmailLogin) {
            txtView.setText("Login Email");
        } else {
            txtView.setText("Contact Email");
        }
        text = (EditText)findViewById(R.id.edit_email);
        if (!TextUtils.isEmpty(member.email)) {
            text.setText(member.email);
        }

        text = (EditText)findViewById(R.id.edit_phone);
        if (!TextUtils.isEmpty(member.phoneNumber)) {
            text.setText(PhoneNumberUtils.formatNumber(member.phoneNumber));
        }
        // The watcher reformats the text as the user types, so the phone value read at save time
        // is the formatted text.
        text.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        CheckBox check = (CheckBox)findViewById(R.id.chk_admin);
        check.setChecked(member.isAdmin);


        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The PENDING check in the Save handler ignores repeat taps while a save is running or
        // after one has succeeded.
        saveTask = new SaveTask();
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if (saveTask.getStatus() == AsyncTask.Status.PENDING) {
                    saveTask.execute();
                }
            }
        });
    }

    private class SaveTask extends AsyncTask<Void, Void, Exception>
    {
        private ProgressDialog progressAlert;
        private String firstName;
        private String lastName;
        private String email;
        private String phone;
        private boolean admin;

        /**
         * onPreExecute runs on the UI thread, so the views are read here and copied into fields
         * that doInBackground can use without touching views.
         */
        @Override
        protected void onPreExecute() {
            progressAlert = new ProgressDialog(EditFamilyMemberActivity.this);
            progressAlert.setMessage("Saving...");
            progressAlert.show();

            EditText text = (EditText)findViewById(R.id.edit_name_first);
            firstName = text.getText().toString();

            text = (EditText)findViewById(R.id.edit_name_last);
            lastName = text.getText().toString();

            text = (EditText)findViewById(R.id.edit_email);
            email = text.getText().toString();

            text = (EditText)findViewById(R.id.edit_phone);
            phone = text.getText().toString();

            CheckBox check = (CheckBox)findViewById(R.id.chk_admin);
            admin = check.isChecked();
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                Map<String, String> values = new HashMap<String, String>();
                values.put("first_name", firstName);
                values.put("last_name", lastName);
                values.put("email", email);
                values.put("phone", phone);
                // Every value in the map is a string, so the admin flag is sent as "1" or "0".
                values.put("admin", (admin) ? "1" : "0");
                // Field edits are sent first. If they throw, the photo upload and the sync are
                // skipped, and the exception is returned.
                getService().editFamilyMemberValues(getUid(), values);


                if (photoChosen != null) {
                    // The dialog may only be changed on the UI thread, so the new message is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressAlert.setMessage("Uploading photo...");
                        }
                    });

                        // The bitmap is written to this member's photo file, and the Uri of that
                        // file is what gets uploaded.
                        File photoFile = FileProvider.getPhotoFile(getApplicationContext(), getUid());
                        Uri photoUri = FileProvider.writeBmpToFile(getApplicationContext(), photoChosen, photoFile);
                        getService().uploadPhoto(getUid(), photoUri);
                        // Cleared after upload, so a retry after a later sync failure doesn't
                        // upload the same photo again.
                        photoChosen = null;
                }

                // Runs only after the edit, and any upload, have succeeded.
                getService().syncAndWait();

            }
            catch (Exception e) {
                Log.e(LOG_TAG, "lifeInterface.sendAddMember", e);
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {

            if (progressAlert.isShowing())
                progressAlert.dismiss();

            // On failure, a fresh SaveTask replaces the finished one, because an executed
            // AsyncTask cannot run again. An empty or null exception message falls back to the
            // server_fail string.
            if (error != null)
            {
                String errMsg = error.getMessage();
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.server_fail);
                }

                Toast toast = Toast.makeText(EditFamilyMemberActivity.this, errMsg, Toast.LENGTH_LONG);
                toast.show();

                // Set a new save task
                saveTask = new SaveTask();

            } else {

                Intent data = new Intent();
                try {
                    // If this lookup throws, the result is still RESULT_OK but carries no member
                    // extra, so the caller must allow for a missing extra.
                    data.putExtra("com.miritec.ui.FAMILY_MEMBER", getService().getFamilyMember(getUid()));
                } catch (RemoteException e) {
                    com.miritec.android.utils.Log.e(LOG_TAG, "Could not get family member", e);
                }

                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private class SelectImageListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chooser lets the user pick which app supplies the image. Its result returns
            // under SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"), SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Cancelled or failed picks and crops are ignored, leaving the current avatar and
        // photoChosen unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {// fires after image selection

                Intent i = new Intent(getApplicationContext(), ZoomCropActivity.class);
                // Passes the chosen image's Uri to the crop screen, whose result returns under
                // CROP_PICTURE.
                i.setData(data.getData());
                startActivityForResult(i, CROP_PICTURE);

            } else if (requestCode == CROP_PICTURE) { // fires after cropping finishes

                // A crop result without the "img_profile" extra sets photoChosen to null, dropping
                // any photo chosen earlier.
                photoChosen = data.getParcelableExtra("img_profile");

                if (photoChosen != null) {
                    BitmapDrawable bitDraw = new BitmapDrawable(photoChosen);
                    // The rounded corners apply only to the on-screen preview; photoChosen, the
                    // unrounded cropped bitmap, is what gets uploaded.
                    RoundRectDrawable roundDraw = new RoundRectDrawable(bitDraw, 13.0f);

                    ImageView avatarView = (ImageView)findViewById(R.id.img_avatar);
                    avatarView.setImageDrawable(roundDraw);
                }
            }
        }
    }
}
