/*
 * Loads a person's location history through a service and shows it either as a list or as numbered
 * markers on a map, with one button switching between them. LoadHistoryTask fetches the records
 * for the EXTRA_USERID extra off the UI thread and hands them to setRecords, which sorts them and
 * sets up the list, the seek bar and the map. The seek bar's progress is the index of the first
 * record shown. The list adapter, the markers and the map center all read records through
 * getStartPosition, so at most MAX_ITEMS_COUNT consecutive records are visible at once.
 */
package com.miritec.android.ui.history;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.utils.DateFormatter;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryActivity extends BaseMapActivity{

	public static final String EXTRA_USERID = "com.miritec.ui.USER_ID";
	private static final String LOG_TAG = "HistoryActivity";
	/**
	 * With 25 records and the seek bar at 20, the window holds 5 records. At 3, the remaining 22
	 * are capped to 10.
	 */
	private static final int MAX_ITEMS_COUNT = 10;

	private ListView history_list;
	private MapView mapview;
	private SeekBar period_selector;
	private Button mode_btn;
	private TextView message;
	private TextView period_thumb;
	private LoadHistoryTask loadTask;
	private Drawable markerBase;
	private HistoryItemizedOverlay overlay;
	private Toast recordDetails = null;
	private Boolean isModeList = true;
	private RelativeLayout period_container;
	private List<HistoryRecord> records = null;
	private HistoryListAdapter adapter;

	public HistoryActivity() {}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.history);
		init();
		setEventHandlers();
		showMessage("User history loading...");
	}

	@Override
	protected void onServiceConnected() {
		// Either this callback or onStart may start the load, depending on whether the service is
		// ready first. The null check keeps a single task running.
		if(loadTask == null)
		{
			loadTask = new LoadHistoryTask();
			loadTask.execute(getIntent().getStringExtra(EXTRA_USERID));	
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running goes with the screen, its dialog closed.
		if (loadTask != null) {
			loadTask.progressAlert.dismiss();
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
	    super.onStart();
        // loadTask is cleared when a load finishes, so returning to the screen while the service
        // is connected fetches the history again.
        if(getService() != null) {
        	if(loadTask == null)
    		{
        		loadTask = new LoadHistoryTask();
    			loadTask.execute(getIntent().getStringExtra(EXTRA_USERID));
    			Metrics.event("History-Loading", true);
    		}
        }
        Metrics.event("History");
	}

	void centerLocation(int pos)
	{
		centerLocation(pos, true);
	}

	private void centerLocation(int pos, boolean showPopup)
	{
		MapController mc = mapview.getController();
		// pos is relative to the current window, so position 0 with the seek bar at 4 centers on
		// the fifth sorted record.
		HistoryRecord rec = getRecordByPosition(pos);

		if (showPopup) {
			// With a popup the map animates to the record. Without one, as after a filter change,
			// it jumps there at once.
			mc.animateTo(rec.getPoint());
		} else {
			mc.setCenter(rec.getPoint());
		}
		
		// The zoom is reset to 16 each time, replacing any zoom the user chose.
		mc.setZoom(16);
		
		if (showPopup) {
			showHistoryPopup(rec);
		}
	}
	
	private void showHistoryPopup(HistoryRecord rec)
	{
		View convertView;
    	// One Toast and its inflated view are created on first use and reused afterwards. Later
    	// calls only refresh the period and address text before showing it again.
    	if(recordDetails == null)
    	{
	    	convertView = getLayoutInflater().inflate(R.layout.history_popup, null);
	    	recordDetails = new Toast(getApplicationContext());
	    	recordDetails.setGravity(Gravity.CENTER, 0, -80);
	    	recordDetails.setDuration(Toast.LENGTH_LONG);
	    	recordDetails.setView(convertView);
    	} else
    	{
    		convertView = recordDetails.getView();
    	}
    	
    	((TextView)convertView.findViewById(R.id.text_period)).setText(rec.getPeriodText());
    	((TextView)convertView.findViewById(R.id.text_address)).setText(rec.getAddress());
    	recordDetails.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In map mode, Back returns to the list instead of leaving the screen. In list mode it
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isModeList) {
			setModeList();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setEventHandlers ()
	{
		mode_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(isModeList) setModeMap();
				else setModeList();
			}	
		});

		period_selector.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags refresh the view. setRecords sets the progress itself and then
				// calls onPeriodFilterChanged directly.
				if (fromUser) {
					onPeriodFilterChanged();
				}
			}
		});

		history_list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				centerLocation(pos);
				setModeMap();
			}
		});	
	}

	private void init ()
	{
		mode_btn = (Button)findViewById(R.id.mode_btn);
		history_list = (ListView)findViewById(R.id.history_list);
		mapview = (MapView)findViewById(R.id.mapview);
		period_selector = (SeekBar)findViewById(R.id.period_selector);
		period_thumb = (TextView)findViewById(R.id.period_thumb);
		message = (TextView)findViewById(R.id.message);
		period_container = (RelativeLayout)findViewById(R.id.period_container);
		mapview.setBuiltInZoomControls(true);
		markerBase = getResources().getDrawable(R.drawable.history_marker);
		// markerBase is kept because getMarkerWithNumber layers each number over it.
		overlay = new HistoryItemizedOverlay(markerBase, this);
		mapview.getOverlays().add(overlay);
		history_list.setVerticalFadingEdgeEnabled(false);
	}

	private void setModeMap ()
	{
		Metrics.event("miniprofile-history-map");
		setControlsVisible(View.VISIBLE);
		mode_btn.setText("List");
		mapview.setVisibility(View.VISIBLE);
		history_list.setVisibility(View.GONE);
		isModeList = false;
	}

	private void setModeList ()
	{
		Metrics.event("miniprofile-history-list");
		setControlsVisible(View.VISIBLE);
		mode_btn.setText("Map");
		mapview.setVisibility(View.GONE);
		history_list.setVisibility(View.VISIBLE);
		isModeList = true;
	}

	private void showMessage (String messageString)
	{
		// INVISIBLE keeps the mode button and period bar holding their space while the message
		// shows, while GONE removes the map and list from the layout.
		setControlsVisible(View.INVISIBLE);
		mapview.setVisibility(View.GONE);
		history_list.setVisibility(View.GONE);
		message.setText(messageString);
	}

	private void setControlsVisible(int visibility)
	{
		mode_btn.setVisibility(visibility);
		period_container.setVisibility(visibility);
	}

	private void setRecords(List<HistoryRecord> records) {
		// A null or empty result only shows a message. records stays unset and no adapter is
		// created.
		if (records == null || records.size() == 0) {
			showMessage("This person does not have history");
		} else {
			setModeList();
			this.records = records;
			// The sort uses HistoryRecord's natural order. Every index below, including the last
			// record used for the max label, refers to this sorted list.
			Collections.sort(this.records);
			
			adapter = new HistoryListAdapter();
			history_list.setAdapter(adapter);
			
			// The seek bar has one step per record: with 25 records its max is 24, and at 24 a
			// single record is shown.
			period_selector.setMax(this.records.size() - 1);
			period_selector.setProgress(0);
			
			HistoryRecord lastRecord = this.records.get(this.records.size() - 1);
			DateFormatter formatter = new DateFormatter(lastRecord.getStartTime());
			String ago = formatter.formatAsLastedWithAgo();
			ago = Utils.capitalizeFirstLetters(ago);
			((TextView)findViewById(R.id.period_text_max)).setText(ago);
			onPeriodFilterChanged();
		}
	}
	/**
	 * Called when we have to fill map with new data according to period settings.
	 */
	private void onPeriodFilterChanged() {
		// runOnUiThread runs this at once when already on the UI thread, as from the seek bar
		// listener and setRecords.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();

				ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(getShowingRecordsCount());
				for(int i=0; i<getShowingRecordsCount(); i++) {
					HistoryRecord rec = getRecordByPosition(i);
					// The item title is the 1-based position in the window, while the marker shows
					// the overall number from getRecordNumber. With the seek bar at 3, the first
					// item is titled 1 but drawn with 4.
					OverlayItem item = new OverlayItem(rec.getPoint(), Integer.toString(i+1), rec.getAddress());
					int num = getRecordNumber(i);
					item.setMarker(getMarkerWithNumber(num));
					items.add(item);
				}

				// The thumb label shows the first record in the window, formatted with
				// formatAsLasted.
				HistoryRecord seeked = records.get(getStartPosition());
				DateFormatter formatter = new DateFormatter(seeked.getStartTime());
				period_thumb.setText(formatter.formatAsLasted());

				overlay.setItems(items);
				mapview.invalidate();

				// After a filter change the map jumps to the first record of the new window
				// without a popup.
				centerLocation(0, false);
			}
		});
	}

	/**
	 * Builds a marker drawable with the given number drawn over it.
	 */
	private Drawable getMarkerWithNumber(int number) {
		// The intrinsic size is already in pixels.
		int markerWidth = markerBase.getIntrinsicWidth();
		int markerHeight = markerBase.getIntrinsicHeight();

		Bitmap b = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		
		// The number is centered within the marker minus its bottom 5dp.
		int height = markerHeight - Utils.convertDipsToPixels(this, 5);
		
		Paint paint = new Paint();
		String text = Integer.toString(number);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(Utils.convertDipsToPixels(this, 18));
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		float width = paint.measureText(text);
		int x = (int)((markerWidth - width)/2f);
		// ascent() is negative, so subtracting ascent+descent centers the glyphs vertically. With
		// height 40, ascent -30 and descent 6, y = (40 + 24) / 2 = 32.
		int y = (int)(height - (paint.ascent()+paint.descent()))/2;
		canvas.drawText(text, x, y, paint); 

		BitmapDrawable drNumber = new BitmapDrawable(b);

		Drawable markerWithNumber = new LayerDrawable(new Drawable[] {markerBase, drNumber});
		// These bounds put the marker's bottom center on the map point. A 40x50 marker spans
		// -20..20 horizontally and -50..0 vertically.
		markerWithNumber.setBounds(-markerWidth/2, -markerHeight, markerWidth/2, 0);
		return markerWithNumber;
	}

	/**
	 * Calls getHistory for the user id passed to execute and returns any Exception instead of
	 * throwing it, null on success. onPostExecute, on the UI thread, then chooses between the
	 * error path and setRecords.
	 */
	private class LoadHistoryTask extends AsyncTask<String, Void, Exception> {

		private List<HistoryRecord> records;
		private ProgressDialog progressAlert;

		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(HistoryActivity.this);
			progressAlert.setMessage("Loading history...");
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... params) {
			String userId = params[0];

			try {
				records = lifeService.getHistory(userId);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not get history", e);
				return e; 
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			
			if (e != null) {
				// A failed load shows a centered toast and closes the screen.
				Toast toast = Toast.makeText(HistoryActivity.this, "Failed to read history records", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				HistoryActivity.this.finish();
			} else {
				setRecords(records);
			}
			
			// Clearing the field lets onStart or onServiceConnected start a new load later.
			loadTask = null;
			Metrics.endEvent("History-Loading");
		}
	}

	private class HistoryListAdapter extends BaseAdapter {
		
		/**
		 * The adapter holds no data of its own. Every call reads the activity's records through
		 * the current window, so notifyDataSetChanged after a seek bar move is enough to update
		 * the list.
		 */
		public int getCount() {
			return getShowingRecordsCount();
		}
		
		public Object getItem(int position) {
			return getRecordByPosition(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int pos, View convertView, ViewGroup parent) {
			HistoryRecord rec = getRecordByPosition(pos);
			View view  = getLayoutInflater().inflate(R.layout.history_item, null);
			((TextView)view.findViewById(R.id.number)).setText(Integer.toString(getRecordNumber(pos))+".");
			((TextView)view.findViewById(R.id.text_period)).setText(rec.getPeriodText());
			((TextView)view.findViewById(R.id.text_address)).setText(rec.getAddress());
			return view;
		}
	}
	

	private int getStartPosition() {
		return period_selector.getProgress();
	}
	

	private int getShowingRecordsCount() {
		int count = records.size() - getStartPosition();
		if (count > MAX_ITEMS_COUNT)
			count = MAX_ITEMS_COUNT;
		return count;
	}
	

	/**
	 * Overall 1-based number: with the seek bar at 3, position 0 gives 4.
	 */
	private int getRecordNumber(int position) {
		return getStartPosition() + position + 1;
	}

	/**
	 * Maps a window position into the sorted list: with the seek bar at 3, position 2 reads
	 * records.get(5).
	 */
	private HistoryRecord getRecordByPosition(int position) {
		return records.get(getStartPosition() + position);
	}
}
