package com.miritec.android.ui.history;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The numbered markers of the history records shown on the map; a tap centers the map on the
 * record and shows its details.
 */
public class HistoryItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private HistoryActivity activity;

	public HistoryItemizedOverlay(Drawable defaultMarker, HistoryActivity activity) {
		// The marker's bottom centre sits on the point.
		super(boundCenterBottom(defaultMarker));
		this.activity = activity;
		// ItemizedOverlay needs populate() before it draws, even with no items.
		populate();
	}

	/**
	 * Replaces the shown items with the given ones.
	 */
	public void setItems(ArrayList<OverlayItem> items) {
		// Keeps the list passed, so later changes to it show only after another setItems.
		this.items = items;
		// Clears the focus index first, so an index from the old list is not used against the new
		// one.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		// index is the item's position in the list passed to setItems.
		activity.centerLocation(index);
		return true;
	}
}
