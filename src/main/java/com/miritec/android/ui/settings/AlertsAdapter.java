/*
 * Flattens a list of (member, alerts) pairs into one row sequence for a sectioned list. groupAt
 * and indexInGroup walk the pairs, subtracting each section's size, to map a flat position to its
 * section and its offset within it. The pairs come from the owner's memberAlerts when one is
 * given, otherwise from the list passed at construction. setActivity must be called before a row
 * is tapped, because onItemClick starts the next screen from that activity.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.zonealerts.EditPlaceAlertsActivity;

import java.util.List;

/**
 * Rows of the place alerts lists: for each other member (the section, named in its first row and in
 * the pinned header) that member's alert for each place, arriving and leaving ticked as set. A tap
 * opens the place's alerts.
 */
class AlertsAdapter extends AmazingAdapter implements AdapterView.OnItemClickListener {
	private final Context context;
	private final PlaceAlertsSettingsActivity owner;
	/**
	 * Null when owner is set; groups() picks whichever source applies.
	 */
	private final List groups;
	private Activity activity;

	/** Shows the screen's memberAlerts, read again on each change. */
	AlertsAdapter(Context context, PlaceAlertsSettingsActivity owner, float density) {
		this.context = context;
		this.owner = owner;
		this.groups = null;
	}

	AlertsAdapter(Context context, List groups, float density) {
		this.context = context;
		this.owner = null;
		this.groups = groups;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	private List<Pair<FamilyMember, List<GeofenceAlert>>> groups() {
		return owner != null ? owner.memberAlerts : groups;
	}

	/** The section holding the row at position. */
	private Pair<FamilyMember, List<GeofenceAlert>> groupAt(int position) {
		for (Pair<FamilyMember, List<GeofenceAlert>> group : groups()) {
			// Example: with sections of sizes 2 and 3, position 3 is not below 2, so it drops to
			// 1, which is below 3, giving the second section.
			if (position < group.second.size()) return group;
			position -= group.second.size();
		}
		// A position past the last row finds no section and yields null.
		return null;
	}

	/** The row's index within its section. */
	private int indexInGroup(int position) {
		for (Pair<FamilyMember, List<GeofenceAlert>> group : groups()) {
			// Same walk as groupAt: with sizes 2 and 3, position 3 returns 1, the second row of
			// the second section.
			if (position < group.second.size()) return position;
			position -= group.second.size();
		}
		return -1;
	}

	public int getCount() {
		int count = 0;
		for (Pair<FamilyMember, List<GeofenceAlert>> group : groups()) {
			count += group.second.size();
		}
		return count;
	}

	public GeofenceAlert getItem(int position) {
		return groupAt(position).second.get(indexInGroup(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.geofence_item_composer, parent, false);
		GeofenceAlert alert = getItem(position);
		TextView header = (TextView) row.findViewById(R.id.header);
		header.setText(groupAt(position).first.getFullName());
		// The name is set on every row but shown only on a section's first row. This way a
		// recycled row never keeps a visible header from another section.
		header.setVisibility(indexInGroup(position) == 0 ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.txt_name)).setText(alert.getPlace().getName());
		CheckBox arrive = (CheckBox) row.findViewById(R.id.chk_arrive);
		arrive.setChecked(alert.isArriving());
		// The checkboxes only display the alert; changes are made on the screen the row opens.
		arrive.setEnabled(false);
		CheckBox leave = (CheckBox) row.findViewById(R.id.chk_leave);
		leave.setChecked(alert.isDeparting());
		leave.setEnabled(false);
		return row;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		((TextView) header).setText(groupAt(position).first.getFullName());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, EditPlaceAlertsActivity.class);
		intent.putExtra("com.miritec.ui.PLACE_OBJECT", getItem(position).getPlace());
		intent.putExtra("com.miritec.ui.ORIGINATING_VIEW", 117);
		activity.startActivity(intent);
	}
}
