package com.miritec.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;
import com.miritec.android.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MessageViewActivity extends BaseActivity  {

	AlertDialog dialog;
	
	@Override
	public void onServiceReady() {		
		// onServiceReady may run more than once. The dialog is built only on the first call.
		if (dialog == null) {
			// The dialog uses Theme_Light whatever theme the activity has.
			Context context = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			
			final ChatMessage msg = (ChatMessage) this.getIntent().getParcelableExtra("com.miritec.ui.MESSAGE");			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			FamilyMember fm;
			try {
				fm = getService().getFamilyMember(msg.senderUserId);
			} catch (RemoteException e) {
				Logger.error("MessageViewActivity", "Could not load family mmeber", e);	
				finishWithLoadError();
				return;
			}
			// An unknown sender closes the screen with a toast instead of showing a dialog with no
			// name.
			if(fm == null){
				finishWithLoadError();
				return;
			}
			builder.setTitle("Message Details");
			builder.setNeutralButton("Close", new CloseClickListener(this));
			
			LayoutInflater inflater = this.getLayoutInflater();
			final View view = inflater.inflate(LayoutRes.message_view, null);
							
			TextView txtSender = (TextView) view.findViewById(IdRes.txt_sender);
			txtSender.setText(fm.getFullName());
			
			TextView txtMessage = (TextView) view.findViewById(IdRes.txt_message);
			txtMessage.setText(msg.message);
			
			builder.setView(view);
			dialog = builder.create();
			
			dialog.setOnDismissListener(new DismissListener(this));
			
			// The dialog is shown before the location fields are filled. They are set on its view
			// below.
			dialog.show();
			
			if(msg.getLocation() != null){
				ReverseGeocodeTask rgt = new ReverseGeocodeTask(this, fm, (float) msg.getLocation().getLatitude(), (float) msg.getLocation().getLongitude());
				rgt.execute();
				
				TextView txtAddress = (TextView) view.findViewById(IdRes.txt_address);
				ChatMessage message = msg;
				// A cached address is shown at once. Otherwise "Loading..." stays until
				// ChatMessageAddressTask provides one.
				if(message.isAddressSpecified()){
					txtAddress.setText(message.getAddress1() + "\n" + message.getAddress2());
				}else{
					txtAddress.setText("Loading...");
					ChatMessageAddressTask requestTask = new ChatMessageAddressTask(this);	            		
            		requestTask.execute(message);        		
				}
				
				TextView txtAccuracy = (TextView) view.findViewById(IdRes.txt_accuracy);
				// Accuracy in metres is converted to feet and truncated. For example, 10 m gives
				// 32 ft (32.8).
				txtAccuracy.setText(Utils.formatAccurary((int)(3.28f*msg.getLocation().getAccuracy())));
			
				TextView txtLatLong = (TextView) view.findViewById(IdRes.txt_latlong);
				txtLatLong.setText(String.format("%.6f/%.6f", msg.getLocation().getLatitude(), msg.getLocation().getLongitude()));
				
				// The source row is shown only for messages without a location.
				view.findViewById(IdRes.txt_source).setVisibility(View.GONE);

			}else{
				view.findViewById(IdRes.viewanim).setVisibility(View.GONE);
				view.findViewById(IdRes.txt_title_address).setVisibility(View.GONE);
				view.findViewById(IdRes.txt_address).setVisibility(View.GONE);
				view.findViewById(IdRes.txt_title_accuracy).setVisibility(View.GONE);
				view.findViewById(IdRes.txt_accuracy).setVisibility(View.GONE);
				view.findViewById(IdRes.txt_title_latlong).setVisibility(View.GONE);		
				view.findViewById(IdRes.txt_latlong).setVisibility(View.GONE);
				
				TextView txtSource = (TextView) view.findViewById(IdRes.txt_source);
				if(!TextUtils.isEmpty(msg.source)){				
					// The layout text is a format string, and the source is put into it.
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
			
			TextView txtTime = (TextView) view.findViewById(IdRes.txt_time);
			// Anything less than 86400000 ms (24 hours) old gets the "Today" form. This compares
			// elapsed time, not calendar date, and a future timestamp also falls here.
			if(today.getTimeInMillis() - stamp.getTimeInMillis() < 86400000){
				txtTime.setText(new SimpleDateFormat("'Today' hh:mm aa").format(stamp.getTime()));
			}else{
				txtTime.setText(new SimpleDateFormat("EEEEEE, MMMMM dd h:mm aa").format(stamp.getTime()));
			}			
		}
	}
	
	private void finishWithLoadError(){
		Toast.makeText(this, StringRes.unable_to_load_member, Toast.LENGTH_LONG).show();
		finish();
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		// Tracked on every start, not only when the activity is first created.
		Metrics.event("message-view");
	}

}
