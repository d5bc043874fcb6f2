package com.miritec.android.data;

import android.location.Location;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.DateFormatter;

/**
 * One place of a member's location history: where, since when and for how long (ms). The
 * natural order is newest first.
 */
public class HistoryRecord extends MapLocation implements Comparable<HistoryRecord> {
	private long delta;
	private long startTime;

	public HistoryRecord(Location l, String address1, String address2, long delta, long startTime) {
		super(l);
		setAddress(address1, address2);
		this.delta = delta;
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/** From when to when the member was there, e.g. "Mon 09:10 AM - Mon 11:40 AM". */
	public String getPeriodText() {
		// The end is startTime + delta. For example, a start of 09:10 with a delta of 9,000,000 ms
		// (2.5 h) ends at 11:40.
		return new DateFormatter(startTime).formatAsHistoryDate() + " - "
				+ new DateFormatter(startTime + delta).formatAsHistoryDate();
	}

	public int compareTo(HistoryRecord other) {
		// Arguments are swapped to put the newest first. Long.compare avoids the overflow that
		// subtraction could cause.
		return Long.compare(other.startTime, startTime);
	}
}
