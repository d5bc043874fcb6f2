/*
 * Shows a list of premium features with icons and a free-trial button, and fills in the monthly
 * price once the premium service connects. onCreate builds six feature rows into a FeatureAdapter.
 * Tapping a row opens a dialog with that feature's details, and the trial button starts
 * PremiumCheckoutActivity for a result. An OK result from that checkout is passed back as this
 * screen's own OK result, and the screen closes. The price arrives later through
 * onServiceConnected, so the price text keeps whatever the layout gives it until then.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.premium.PremiumCheckoutActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PremiumSplashActivity extends BaseActivity {
	protected final String logTag = "PremiumSplashActivity";
	
	private TextView titleBar;
		
	private View headerLayout;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The lookups below expect premium_list to be this screen's content once this call
        // returns.
        super.onCreate(savedInstanceState, R.layout.premium_list);
        
		View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		titleBar = (TextView) contentView.findViewById(R.id.txt_backtitle);
		// The title bar is hidden, yet its text is still set below, so showing it later needs only
		// a visibility change.
		titleBar.setVisibility(View.GONE);

		Resources res = getResources();
		titleBar.setText(res.getString(R.string.premium_title));
		
		headerLayout = findViewById(R.id.header_layout);
		
        ListView featureList = (ListView) findViewById(R.id.feature_list);
        // Each feature is added both to the adapter and to the local list; only the adapter is
        // handed to the list view, so the local list is not what gets shown. Its rows carry the
        // feature_title id.
        FeatureAdapter adapter = new FeatureAdapter(this,this, R.id.feature_title);
        ArrayList<FeatureItem> items = new ArrayList<FeatureItem>();
                
		FeatureItem item;
		res = getResources();
		
		// Rows appear in the order they are added to the adapter. This first one has an empty
		// summary, so FeatureAdapter shows its title alone; its details still appear in the tap
		// dialog.
		item = new FeatureItem(this); item.iconResId = R.drawable.face; 
		item.title = res.getString(R.string.live_advisor_title);
		item.summary = ""; item.details = res.getString(R.string.live_advisor_details); item.intent = new Intent();  items.add(0,item); adapter.add(item);
			
		item = new FeatureItem(this); item.iconResId = R.drawable.premium_road; 
		item.title = res.getString(R.string.advisor_roadside_assistance_title);
		item.summary = res.getString(R.string.advisor_roadside_assistance_summary);
		item.details = res.getString(R.string.advisor_roadside_assistance_details);  items.add(1,item); adapter.add(item);

		item = new FeatureItem(this); item.iconResId = R.drawable.phone; 
		item.title = res.getString(R.string.unlimited_lookups_title);
		item.summary = res.getString(R.string.unlimited_lookups_summary);
		item.details = res.getString(R.string.unlimited_lookups_details);  items.add(2,item); adapter.add(item);
		
		item = new FeatureItem(this); item.iconResId = R.drawable.marker; 
		item.title = res.getString(R.string.unlimited_places_title);
		item.summary = res.getString(R.string.unlimited_places_summary);
		item.details = res.getString(R.string.unlimited_places_details);  items.add(3,item); adapter.add(item);
			
		item = new FeatureItem(this); item.iconResId = R.drawable.shield2; 
		item.title = res.getString(R.string.stolen_phone_title);
		item.summary = res.getString(R.string.stolen_phone_summary);
		item.details = res.getString(R.string.stolen_phone_details);  items.add(4,item); adapter.add(item);
		
		item = new FeatureItem(this); item.iconResId = R.drawable.points; 
		item.title = res.getString(R.string.expanded_history_title);
		item.summary = res.getString(R.string.expanded_history_summary);
		item.details = res.getString(R.string.expanded_history_details); items.add(5,item); adapter.add(item);
		
	    featureList.setAdapter(adapter);
        
        // The click listener reads the tapped row back from the list's adapter, so it sees the
        // same FeatureItem objects built above.
        featureList.setOnItemClickListener(new FeatureItemClickListener(this));  
        
        findViewById(R.id.try_free).setOnClickListener(new TryFreeClickListener(this)); 
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked, so an OK from the checkout, the only activity started
		// here, also ends the splash and reports OK to this screen's caller.
		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();			
		}
	}
	
	
	@Override
	public void onServiceConnected()
	{
		super.onServiceConnected();
		try 
		{
			TextView txt = (TextView) findViewById(R.id.pricing_cost);
			// getPremium() is inherited and may throw RemoteException; in that case the catch
			// below only logs, and the price text stays as it was.
			double priceVal = getPremium().getMonthlyPrice().doubleValue();
			// The pattern 0.## drops trailing zeros and keeps at most two decimals: 4.99 gives
			// 4.99, 5.0 gives 5, and 4.5 gives 4.5.
			DecimalFormat formatter = new DecimalFormat("0.##");
			String price = formatter.format(priceVal);
			txt.setText(String.format(getString(R.string.premium_price), price)); 
		} 
		catch (RemoteException e) 
		{
			Log.d(logTag, "Unable to modify the price point text for premium");
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so this event is counted once per
		// visit rather than once per creation.
		Metrics.event("premium-new");
	}

	/** One row of the feature list. */
	static class FeatureItem {
		int iconResId;
		String title, summary, details;
		Intent intent;

		FeatureItem(PremiumSplashActivity activity) { }
	}

	/** Shows each feature's icon, title and summary in a row whose text view has the given id. */
	static class FeatureAdapter extends ArrayAdapter<FeatureItem> {
		private final int titleId;

		FeatureAdapter(Context context, PremiumSplashActivity activity, int titleId) {
			super(context, 0);
			this.titleId = titleId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and every attribute is set again below, so
			// nothing from its previous item remains.
			TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
			FeatureItem item = getItem(position);
			// Every row gets the same id, the titleId given at construction.
			row.setId(titleId);
			row.setPadding(8, 8, 8, 8);
			row.setCompoundDrawablePadding(8);
			// The icon goes on the left, and 0 for the other sides means no drawable there. The
			// padding values above are in pixels.
			row.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
			// With a summary, a row reads title, newline, summary, and an empty summary gives the
			// title alone. The length check needs every item to have a non-null summary.
			row.setText(item.summary.length() > 0 ? item.title + "\n" + item.summary : item.title);
			return row;
		}
	}

	/** A tapped feature shows its details. */
	static class FeatureItemClickListener implements AdapterView.OnItemClickListener {
		private final PremiumSplashActivity activity;

		FeatureItemClickListener(PremiumSplashActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog's OK button has no listener and only dismisses the dialog.
			FeatureItem item = (FeatureItem) parent.getItemAtPosition(position);
			new AlertDialog.Builder(activity).setTitle(item.title).setMessage(item.details)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/** The free trial starts at the premium checkout; its OK result ends this splash too. */
	static class TryFreeClickListener implements View.OnClickListener {
		private final PremiumSplashActivity activity;

		TryFreeClickListener(PremiumSplashActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// onActivityResult ignores request code 0 and acts on the result code alone.
			activity.startActivityForResult(new Intent(activity, PremiumCheckoutActivity.class), 0);
		}
	}
	
}
