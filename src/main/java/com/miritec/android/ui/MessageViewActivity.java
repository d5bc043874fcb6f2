/*
 * Shows one received chat message in a dialog, and the activity lasts only as long as that dialog.
 * onCreate binds the service. Once it is connected, the sender is looked up through the service,
 * the message view is filled and the dialog is shown. A message with a location then starts
 * background tasks for a static map and, when needed, an address, which write into the dialog's
 * views when they finish. A message without a location hides the location rows and may show its
 * source. Closing or dismissing the dialog finishes the activity.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MessageViewActivity extends BaseActivity  {

	/**
	 * Built once in onServiceConnected. The background tasks reach the message view through this
	 * field.
	 */
	AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
	}
	
	@Override
	public void onServiceConnected() {		
		// BaseActivity calls onServiceConnected on the first connection only. The dialog is built
		// only on the first call.
		if (dialog == null) {
			// The builder gets a light-themed context, so the dialog uses the light theme whatever
			// theme the activity has.
			Context context = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			
			final ChatMessage msg = this.getIntent().getParcelableExtra("com.miritec.ui.MESSAGE");			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			FamilyMember fm;
			// If the service call fails or the sender is unknown, an error toast is shown and the
			// screen closes before any dialog is built.
			try {
				fm = getService().getFamilyMember(msg.senderUserId);
			} catch (RemoteException e) {
				Log.e("MessageViewActivity", "Could not load family mmeber", e);	
				finishWithLoadError();
				return;
			}
			if(fm == null){
				finishWithLoadError();
				return;
			}
			builder.setTitle("Message Details");
			builder.setNeutralButton("Close", new CloseClickListener(this));
			
			LayoutInflater inflater = this.getLayoutInflater();
			final View view = inflater.inflate(R.layout.message_view, null);
							
			TextView txtSender = (TextView) view.findViewById(R.id.txt_sender);
			txtSender.setText(fm.getFullName());
			
			TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
			txtMessage.setText(msg.message);
			
			builder.setView(view);
			dialog = builder.create();
			
			dialog.setOnDismissListener(new DismissListener(this));
			
			// The dialog is created and shown before the tasks start, because their results look
			// up views through dialog.findViewById.
			dialog.show();
			
			if(msg.getLocation() != null){
				StaticMapTask mapTask = new StaticMapTask(this, fm, (float) msg.getLocation().getLatitude(), (float) msg.getLocation().getLongitude());
				mapTask.execute();
				
				TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
				if(msg.isAddressSpecified()){
					txtAddress.setText(msg.getAddress1() + "\n" + msg.getAddress2());
				}else{
					// "Loading..." stays until ChatMessageAddressTask replaces it.
					txtAddress.setText("Loading...");
					ChatMessageAddressTask requestTask = new ChatMessageAddressTask(this);	            		
            		requestTask.execute(msg);        		
				}
				
				TextView txtAccuracy = (TextView) view.findViewById(R.id.txt_accuracy);
				// Accuracy is in metres, and 3.28 converts it to feet: 30 m gives 98.4, which is
				// truncated to 98.
				txtAccuracy.setText(Utils.formatAccuracy((int)(3.28f*msg.getLocation().getAccuracy())));
			
				TextView txtLatLong = (TextView) view.findViewById(R.id.txt_latlong);
				txtLatLong.setText(String.format("%.6f/%.6f", msg.getLocation().getLatitude(), msg.getLocation().getLongitude()));
				
				view.findViewById(R.id.txt_source).setVisibility(View.GONE);

			}else{
				view.findViewById(R.id.viewanim).setVisibility(View.GONE);
				view.findViewById(R.id.txt_title_address).setVisibility(View.GONE);
				view.findViewById(R.id.txt_address).setVisibility(View.GONE);
				view.findViewById(R.id.txt_title_accuracy).setVisibility(View.GONE);
				view.findViewById(R.id.txt_accuracy).setVisibility(View.GONE);
				view.findViewById(R.id.txt_title_latlong).setVisibility(View.GONE);		
				view.findViewById(R.id.txt_latlong).setVisibility(View.GONE);
				
				TextView txtSource = (TextView) view.findViewById(R.id.txt_source);
				if(!TextUtils.isEmpty(msg.source)){				
					// The layout's source text is used as a format string with the source
					// inserted. An empty or null source hides the line.
					txtSource.setText(String.format(txtSource.getText().toString(), msg.source));
					txtSource.setVisibility(View.VISIBLE);
				}else{
					txtSource.setVisibility(View.GONE);
				}
			}			
			Calendar stamp = Calendar.getInstance();
			stamp.setTimeInMillis(msg.timestamp);
			
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());
			
			TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
			// The cut-off is 86400000 ms, that is 24 hours back from now, not the start of the
			// calendar day. A message from 90 minutes ago shows "Today" with its time; an older
			// one shows the weekday, month, day and time.
			if(today.getTimeInMillis() - stamp.getTimeInMillis() < 86400000){
				txtTime.setText(new SimpleDateFormat("'Today' hh:mm aa").format(stamp.getTime()));
			}else{
				txtTime.setText(new SimpleDateFormat("EEEEEE, MMMMM dd h:mm aa").format(stamp.getTime()));
			}			
		}
	}
	
	private void finishWithLoadError(){
		Toast.makeText(this, R.string.unable_to_load_member, Toast.LENGTH_LONG).show();
		finish();
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		// Logged on every start, not only the first.
		Metrics.event("message-view");
	}


	static class CloseClickListener implements DialogInterface.OnClickListener {
		private final MessageViewActivity activity;

		CloseClickListener(MessageViewActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	/** The screen is only its dialog, so it closes with it. */
	static class DismissListener implements DialogInterface.OnDismissListener {
		private final MessageViewActivity activity;

		DismissListener(MessageViewActivity activity) {
			this.activity = activity;
		}

		public void onDismiss(DialogInterface dialog) {
			activity.finish();
		}
	}

	/** Loads the map around where the message was sent, with the sender at its centre. */
	static class StaticMapTask extends AsyncTask<Void, Void, Bitmap> {
		private final MessageViewActivity activity;
		private final FamilyMember member;
		private final float latitude;
		private final float longitude;

		StaticMapTask(MessageViewActivity activity, FamilyMember member, float latitude, float longitude) {
			this.activity = activity;
			this.member = member;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// The 280 by 160 size is in density-independent units and is scaled to pixels.
			// Example: density 2.0 asks for a 560 by 320 map at zoom 14.
			float density = activity.getResources().getDisplayMetrics().density;
			return StaticMaps.loadMap(latitude, longitude, 14, (int) (280 * density), (int) (160 * density));
		}

		/**
		 * The sender is drawn at the map's centre, then the ViewAnimator moves on to its next
		 * child to show the map.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			((ImageView) activity.dialog.findViewById(R.id.mapview)).setImageBitmap(
					FamilyMemberDrawable.drawMemberAtCenter(activity, bitmap, new FamilyPhotoCache(), member));
			((ViewAnimator) activity.dialog.findViewById(R.id.viewanim)).showNext();
		}
	}

	/** Looks up the address of the message's location. */
	static class ChatMessageAddressTask extends AsyncTask<ChatMessage, Void, ChatMessage> {
		private final MessageViewActivity activity;

		ChatMessageAddressTask(MessageViewActivity activity) {
			this.activity = activity;
		}

		@Override
		protected ChatMessage doInBackground(ChatMessage... messages) {
			// ensureAddress is called with the message off the main thread, and the same object is
			// returned for onPostExecute to read.
			GeocoderHelper.ensureAddress(activity, messages[0]);
			return messages[0];
		}

		/**
		 * A message that still has no address after the lookup shows "Address not found".
		 */
		@Override
		protected void onPostExecute(ChatMessage message) {
			((TextView) activity.dialog.findViewById(R.id.txt_address)).setText(message.isAddressSpecified()
					? message.getAddress1() + "\n" + message.getAddress2() : "Address not found");
		}
	}
}
