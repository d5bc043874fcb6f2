/* Stand-in, written for this project, for the AmazingListView library (not served by any
 * registry): only what the app uses. */
package com.foound.widget;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter of an AmazingListView: its rows, and the section header pinned over the list's top.
 */
public abstract class AmazingAdapter extends BaseAdapter {

    /**
     * Fills the pinned header for the section of the row at position, the first one shown.
     */
    public abstract void configurePinnedHeader(View header, int position);
}
