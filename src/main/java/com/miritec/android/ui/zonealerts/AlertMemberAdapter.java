/*
 * Shows each family member's alert for one place as a row with two checkboxes that write straight
 * into that member's GeofenceAlert. alertFor looks the alert up in the shared map by user id. When
 * none is there, it creates one and stores it, so the caller's map gains entries as rows are shown
 * or getAlerts runs. getAlerts returns the possibly edited alerts in list order.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row a member, ticked for the alerts the viewing member gets when that member arrives at or
 * leaves the place. A member with no alert yet gets one for arriving, as the place alerts list
 * shows it.
 */
public class AlertMemberAdapter extends ArrayAdapter<FamilyMember> {
	private final int layout;
	private final Map alertsByMember;
	private GeofencePlace place;
	private String memberId;

	public AlertMemberAdapter(Context context, int layout, List members, float density, FamilyPhotoCache cache,
			GeofencePlace place, Map alertsByMember, String memberId) {
		super(context, layout, members);
		this.layout = layout;
		this.place = place;
		this.alertsByMember = alertsByMember;
		this.memberId = memberId;
	}

	public void setPlace(GeofencePlace place) {
		this.place = place;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/** The alert for the member, keyed by the member's id. */
	GeofenceAlert alertFor(FamilyMember member) {
		GeofenceAlert alert = (GeofenceAlert) alertsByMember.get(member.getUserID());
		if (alert == null) {
			// A missing alert starts as arriving only, with an empty alert id, this place's id,
			// memberId as owner and the listed member as observed. Alerts already in the map keep
			// their original owner, so setMemberId affects only alerts created afterwards.
			alert = new GeofenceAlert("", place.getPlaceId(), memberId, member.getUserID(), true, false);
			alertsByMember.put(member.getUserID(), alert);
		}
		// The place is set again on every lookup, so after setPlace each returned alert gets the
		// new place object.
		alert.setPlace(place);
		return alert;
	}

	/** The alerts of the members listed. */
	List getAlerts() {
		List alerts = new ArrayList();
		for (int i = 0; i < getCount(); i++) {
			alerts.add(alertFor(getItem(i)));
		}
		return alerts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : View.inflate(getContext(), layout, null);
		final GeofenceAlert alert = alertFor(getItem(position));
		row.findViewById(R.id.header).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.txt_name)).setText(getItem(position).getFullName());
		CheckBox arrive = (CheckBox) row.findViewById(R.id.chk_arrive);
		// The old listener is removed before setChecked. On a recycled row, setChecked would
		// otherwise write this row's value into the previous row's alert.
		arrive.setOnCheckedChangeListener(null);
		arrive.setChecked(alert.isArriving());
		arrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				alert.setArriving(checked);
			}
		});
		CheckBox leave = (CheckBox) row.findViewById(R.id.chk_leave);
		leave.setOnCheckedChangeListener(null);
		leave.setChecked(alert.isDeparting());
		leave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				alert.setDeparting(checked);
			}
		});
		return row;
	}
}
