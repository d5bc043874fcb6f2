/*
 * Lets the user send a family member's invite again. The email and phone fields are filled from
 * the member, and the user chooses between a smartphone invite and a request to a phone without
 * one, and may pick and crop a new avatar. Once the service is bound, onServiceConnected fills the
 * fields, builds the avatar with a member badge and sets the smartphone choice; onStart calls it
 * directly if the service is already there. Resend or add hands the form to InviteHelper, which
 * calls the service off the main thread and opens the next screen as request 109. Results of 109
 * close this screen with the same code or copy values back, and requests 107 and 108 chain a photo
 * pick into a crop.
 */
package com.miritec.android.ui.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.MemberBadgeDrawable;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.addmember.other.OtherPhoneRequestedActivity;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.utils.Metrics;

public class ResendInviteActivity extends BaseFamilyMemberActivity {
    AutoCompleteTextView emailAutoComplete;
    AutoCompleteTextView phoneAutoComplete;
    EditText emailField;
    EditText phoneField;
    /**
     * Built in onCreate after setupViews; the resend listener reads it only at click time, so a
     * click after onCreate finds it set.
     */
    InviteHelper inviteHelper = null;
    private Button resendButton;
    /**
     * Set only when onServiceConnected finds a member. onStart treats null here as "fields not yet
     * filled from the member".
     */
    private FamilyPhotoCache photoCache;
    private Bitmap avatarBitmap;
    private SimpleCursorAdapter contactsAdapter;
    /**
     * Assigned in onCreate before setupViews, which reads strings, drawables and colors through
     * it.
     */
    private Resources resources;
    private Button smartphoneButton;
    private Button noSmartphoneButton;
    private View noSmartphoneWarning;
    /**
     * InviteHelper reads this at resend time to choose between sendInvite and sendTrackingRequest;
     * only selectSmartphone and selectNoSmartphone change it.
     */
    boolean smartphoneSelected = true;
    private Button emailButton;
    private Button phoneButton;
    /**
     * Options for the email context menu, indexed by menu item id; null leaves that menu with only
     * its header.
     */
    private String[] emailOptions;
    /**
     * Options for the phone context menu, indexed by menu item id in the same way.
     */
    private String[] phoneOptions;
    private AdapterView.OnItemClickListener itemClickListener = new ContactItemClickListener(this);
    
    /** Resend invite activity called on startup. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.resend_invite);

        // set title
        setTitle(R.string.resend_invite_title);
        resources = getResources();
        
        // setup views
        setupViews();
        
        // inviting
        inviteHelper = new InviteHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // bind the avatar button
        AvatarClickListener avatarListener = new AvatarClickListener(this);
        // The avatar listener is rebound on every resume; it holds only the activity, so replacing
        // it changes nothing.
        findViewById(R.id.img_avatar).setOnClickListener(avatarListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // If the service is already bound, fill the fields now rather than waiting for the ready
        // callback; once filled from the member, a return to this screen keeps the user's edits.
        if(getService() != null && photoCache == null)
            onServiceConnected();
    }
    
    // fills the fields from the family member
    @Override
    public void onServiceConnected() {
        // the member being re-invited
        FamilyMember member = getFamilyMember();
        // With no member, nothing is filled and photoCache stays null, so each later onStart with
        // a bound service tries again; the metrics event still fires.
        if (member != null) {
            // email address
            String email = member.getEmail();
            EditText editEmail = (EditText) findViewById(R.id.edit_email);
            // An empty value leaves whatever setupViews put in the field rather than clearing it.
            if (!TextUtils.isEmpty(email))
                editEmail.setText(email);
            
            // mobile number
            String phone = member.phoneNumber;
            EditText editPhone = (EditText) findViewById(R.id.edit_phone);
            if (!TextUtils.isEmpty(phone))
                editPhone.setText(phone);
            
            // setup avatar drawable
            LayerDrawable layers;
            photoCache = new FamilyPhotoCache();
            
            // show avatar and possible editing
            ImageView avatarImage = (ImageView) findViewById(R.id.img_avatar);
            avatarImage.setBackgroundColor(Color.TRANSPARENT);
            // The view is a 64 dp square, for example 128 by 128 pixels at density 2.0, while the
            // margins below are raw pixels and are not scaled.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (64 * avatarImage.getResources().getDisplayMetrics().density),
                    (int) (64 * avatarImage.getResources().getDisplayMetrics().density));
            params.setMargins(4, 2, 15, 4);
            avatarImage.setLayoutParams(params);
            avatarImage.setTag(member.uid);

            // try to get avatar bitmap
            Drawable avatarDrawable = null;
            // These bounds are 64 pixels whatever the density, unlike the view size above.
            Rect rect = new Rect(0, 0, 64, 64);
            Bitmap bitmap = photoCache.getFamilyPhoto(this, member.uid);
            // With no cached photo, the code falls through to the drawn placeholder with the first
            // name.
            if(bitmap != null) {
                avatarDrawable = new RoundRectDrawable(new BitmapDrawable(bitmap), 8);
                avatarDrawable.setBounds(rect);
            }
            
            // failing that use the initials
            if(avatarDrawable == null)
                avatarDrawable = buildAvatarDrawable(member.firstName);
            
            // layer the member badge over the avatar
            layers = new LayerDrawable(new Drawable[] {
                    avatarDrawable, new MemberBadgeDrawable(this, member)
                });
            
            // finish configuring the image
            avatarImage.setImageDrawable(layers);

            // default to smartphone or not
            if(member.hasNoSmartphone())
                selectNoSmartphone();
            else
                selectSmartphone();
        }

        // The event is logged on every call, including a repeat from onStart and the case where no
        // member was found.
        Metrics.event("reinvite");
    }

    /**
     * Builds two layers: the member_photo frame below and the name drawn by TitleDrawable above. A
     * LayerDrawable draws in array order, so the text sits on top of the frame.
     */
    private LayerDrawable buildAvatarDrawable(String name) {
        // create the first layer
        Bitmap photoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.member_photo);
        BitmapDrawable placeholderImage = new BitmapDrawable(photoFrame);

        // paint for the text to be shown on the badge
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        // The text size is 10 scaled by density, for example 15 pixels at density 1.5.
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        // create the second layer
        TitleDrawable nameTitle = new TitleDrawable(name, textPaint);

        // create the layer drawable
        Drawable[] layerDrawables = { placeholderImage, nameTitle };
        return new LayerDrawable(layerDrawables);
    }

    /** Setup views on startup. */
    public void setupViews() {
        // set the title
        setBackTitle(resources.getString(R.string.resend_invite_title));

        // the resend button in the title bar
        resendButton = (Button) findViewById(R.id.btn_send);
        resendButton.setText(resources.getString(R.string.resend_caps));
        
        // retrieve the name of the recipient
        String copy;
        String firstName = getFirstName();

        // resend_copy needs one format argument, which is filled with the first name.
        copy = String.format(getString(R.string.resend_copy), firstName);
        TextView instructions = (TextView)findViewById(R.id.resend_copy);
        instructions.setText(copy);

        // place previously used email as initial value
        emailField = (EditText)findViewById(R.id.edit_email);
        // onServiceConnected later overwrites this value, and only with a non-empty member email.
        emailField.setText(getFamilyMemberEmail());
      
        // phone field
        phoneField = (EditText)findViewById(R.id.edit_phone);

        // setup our contacts adapter
        Cursor cursor = getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI, 
            null, 
            null, 
            null, 
            null
        );
        // The cursor holds every contact, with no projection, selection or sort. The adapter maps
        // DISPLAY_NAME into each row's text1.
        contactsAdapter = new ContactsCursorAdapter(
            this, 
            this, 
            android.R.layout.simple_dropdown_item_1line, 
            cursor,
            new String[] { ContactsContract.Contacts.DISPLAY_NAME }, 
            new int[] { android.R.id.text1 } 
        );
     
        // phone field
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        // The formatting watcher is attached first so this initial number is formatted too,
        // because setText notifies text watchers.
        phoneField.setText(getPhone());
        
        // bind resend button
        ResendClickListener r = new ResendClickListener(this);
        // One listener serves both the resend and add buttons, so both start the same resend.
        resendButton.setOnClickListener(r);
        
        // bind add button
        findViewById(R.id.btn_add).setOnClickListener(r);
        
        // bind smartphone buttons
        smartphoneButton = (Button)findViewById(R.id.smartphone_btn);
        smartphoneButton.setOnClickListener(new SmartphoneClickListener(this));
        noSmartphoneButton = (Button)findViewById(R.id.no_smartphone_btn);
        noSmartphoneButton.setOnClickListener(new NoSmartphoneClickListener(this));
        
        // the not smartphone warning
        noSmartphoneWarning = findViewById(R.id.no_smartphone_warning);
        
        // This is the default until onServiceConnected reads the member. The buttons and warning
        // looked up above must be assigned before this call.
        selectSmartphone();
    }

    /**
     * The chosen button gets the purple icon and purple text, and the other gets the dark icon and
     * charcoal text. selectNoSmartphone mirrors this, so the two must change together.
     */
    final void selectSmartphone() {
        // change icon color
        Drawable smile_purple = resources.getDrawable(R.drawable.smile_purple);
        smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(smile_purple, null, null, null);
        
        // change text color
        smartphoneButton.setTextColor(resources.getColor(R.color.purple));

        // change icon color
        Drawable frown_dark = resources.getDrawable(R.drawable.frown_dark);
        noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(frown_dark, null, null, null);
        
        // change text color
        noSmartphoneButton.setTextColor(resources.getColor(R.color.charcoal));
        
        // hide warning message
        noSmartphoneWarning.setVisibility(View.GONE);
        
        smartphoneSelected = true;
    }
    
    /**
     * Mirror of selectSmartphone, except that here the warning is shown and the flag is cleared,
     * so resend sends a tracking request instead of an invite.
     */
    final void selectNoSmartphone() {
        // change icon color
        Drawable frown_purple = resources.getDrawable(R.drawable.frown_purple);
        noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(frown_purple, null, null, null);
        
        // change text color
        noSmartphoneButton.setTextColor(resources.getColor(R.color.purple));

        // change icon color
        Drawable smile_dark = resources.getDrawable(R.drawable.smile_dark);
        smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(smile_dark, null, null, null);
        
        // change text color
        smartphoneButton.setTextColor(resources.getColor(R.color.charcoal));
        
        // show warning message
        noSmartphoneWarning.setVisibility(View.VISIBLE);
        
        smartphoneSelected = false;
    }

    /** Supports communications with child activities. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request 109 is the screen InviteHelper opens. It is checked first, so its result codes
        // never reach the photo branches.
        if(requestCode == 109) {
            // RESULT_OK and 110 are forwarded to this screen's opener, and the screen closes.
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            else if(resultCode == 110) {
                setResult(110);
                finish();
            }
            else if(data != null){
                String email = data.getStringExtra("com.miritec.ui.EMAIL");
                if(!TextUtils.isEmpty(email)) {
                    EditText editEmail = (EditText) findViewById(R.id.edit_email);
                    editEmail.setText(email);
                }
                
                String phone = data.getStringExtra("com.miritec.ui.PHONE_NUMBER");
                if(!TextUtils.isEmpty(phone)) {
                    EditText editPhone = (EditText) findViewById(R.id.edit_phone);
                    editPhone.setText(phone);
                }
            }
        } else if(resultCode == RESULT_OK) {
            // The photo requests act only on RESULT_OK, so a cancelled pick or crop changes
            // nothing.
            if(requestCode == 107) {
                // crop the image that was just selected
                Intent intent = new Intent(getApplicationContext(), ZoomCropActivity.class);
                // The picked image's URI goes to the crop screen, whose result comes back as
                // request 108.
                intent.setData(data.getData());
                startActivityForResult(intent, 108);
            }
            else if(requestCode == 108) {
                // extracted the cropped image from the intent and display it
                // in the same place as a tapping the avatar would display it
                avatarBitmap = data.getParcelableExtra("img_profile");
                // A missing img_profile extra leaves the current avatar. Otherwise the avatar
                // becomes a corner-radius 13 image with no member badge layer.
                if (avatarBitmap != null) {
                    Drawable drawable = new RoundRectDrawable(new BitmapDrawable(avatarBitmap), 13);
                    ImageView img = (ImageView)findViewById(R.id.img_avatar);
                    img.setImageDrawable(drawable);
                    img.setVisibility(View.VISIBLE);
                }
            }
        }
    }
       
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v,  
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Email addresses go in group 0 and phone numbers in group 1. Each item id is its array
        // index, which onContextItemSelected uses to find the value.
        if (v == emailButton) { 
            menu.setHeaderTitle("Select an email address");
            if(emailOptions != null) {
                for (int i = 0; i < emailOptions.length; i++) { 
                    menu.add(0, i, 0, emailOptions[i]); 
                } 
            }
        }  
        if (v == phoneButton) { 
            menu.setHeaderTitle("Select a phone number");  
            if(phoneOptions != null) {
                for (int i = 0; i < phoneOptions.length; i++) { 
                    menu.add(1, i, 0, phoneOptions[i]); 
                } 
           }
        } 
    }
    
    @Override  
    public boolean onContextItemSelected(MenuItem item) { 
        // The group picks the array and the item id picks the index: group 1 with id 2 writes
        // phoneOptions[2] into the phone field.
        int groupId = item.getGroupId();
        int id = item.getItemId(); 
        String value = null;
        if(groupId == 0) {  
            value = emailOptions[id];
            emailField.setText(value);
        } else if(groupId == 1) {
            value = phoneOptions[id];
            phoneField.setText(value);
        } else {  
            // Items from other groups return false so the selection is passed on to other
            // handlers.
            return false;
        }
        return true; 
    } 

    /**
     * Sends the invite again with the address and number on the form: to a smartphone as the app
     * invite, to another phone as the tracking request. The next screen comes back as request 109.
     */
    static class InviteHelper {
        private final ResendInviteActivity activity;

        InviteHelper(ResendInviteActivity activity) {
            this.activity = activity;
        }

        /**
         * Field values and the smartphone flag are read on the main thread before the task starts,
         * so later edits do not change what is sent.
         */
        void resend() {
            final String uid = activity.getUid();
            final String email = activity.emailField.getText().toString().trim();
            // Every non-digit is stripped, so "(555) 123-4567" becomes "5551234567".
            final String phone = activity.phoneField.getText().toString().replaceAll("[^0-9]", "");
            final boolean smartphone = activity.smartphoneSelected;
            // The dialog stays up until onPostExecute dismisses it, on success or failure.
            final ProgressDialog progress = ProgressDialog.show(activity, null, "Sending invite...");
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    // Any exception is returned rather than thrown, so onPostExecute can show it
                    // on the main thread.
                    try {
                        // A smartphone invite sends the email and phone; otherwise only the phone
                        // goes to the tracking request.
                        if (smartphone)
                            activity.getService().sendInvite(uid, email, phone);
                        else
                            activity.getService().sendTrackingRequest(uid, phone);
                        return null;
                    } catch (Exception e) {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception error) {
                    progress.dismiss();
                    if (error != null) {
                        // An exception with a null or empty message shows the generic server_fail
                        // string instead.
                        String message = TextUtils.isEmpty(error.getMessage())
                                ? activity.getString(R.string.server_fail) : error.getMessage();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The next screen matches the choice and receives the trimmed email and the
                    // digits-only phone; its result returns here as request 109.
                    Intent next = activity.createIntent(smartphone ? InviteSentActivity.class : OtherPhoneRequestedActivity.class);
                    next.putExtra(EXTRA_EMAIL, email);
                    next.putExtra(EXTRA_PHONE, phone);
                    activity.startActivityForResult(next, 109);
                }
            }.execute();
        }
    }

    static class ResendClickListener implements View.OnClickListener {
        private final ResendInviteActivity activity;

        ResendClickListener(ResendInviteActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.inviteHelper.resend();
        }
    }

    /** Picks a photo, which is then cropped (requests 107 and 108). */
    static class AvatarClickListener implements View.OnClickListener {
        private final ResendInviteActivity activity;

        AvatarClickListener(ResendInviteActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chooser lists apps that can pick from external images, and the chosen URI
            // returns as request 107.
            activity.startActivityForResult(Intent.createChooser(pick, "Select Profile Picture"), 107);
        }
    }

    static class SmartphoneClickListener implements View.OnClickListener {
        private final ResendInviteActivity activity;

        SmartphoneClickListener(ResendInviteActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.selectSmartphone();
        }
    }

    static class NoSmartphoneClickListener implements View.OnClickListener {
        private final ResendInviteActivity activity;

        NoSmartphoneClickListener(ResendInviteActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.selectNoSmartphone();
        }
    }

    /** For the contact suggestions, which no field of this screen shows: it does nothing. */
    static class ContactItemClickListener implements AdapterView.OnItemClickListener {
        ContactItemClickListener(ResendInviteActivity activity) { }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
    }

    /** Contact suggestions by display name. */
    static class ContactsCursorAdapter extends SimpleCursorAdapter {
        ContactsCursorAdapter(ResendInviteActivity activity, Context context, int layout, Cursor cursor,
                String[] from, int[] to) {
            super(context, layout, cursor, from, to);
        }
    }
}
