/* Stand-in for the AmazingListView library's adapter (not served by any registry): only the
 * members its callers use. A list adapter whose rows belong to titled sections, and which fills
 * the list's pinned header for a row. */
package com.foound.widget;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class AmazingAdapter extends BaseAdapter {

    /** Shows in the pinned header the title of the section that holds this position. */
    public abstract void configurePinnedHeader(View header, int position);
}
