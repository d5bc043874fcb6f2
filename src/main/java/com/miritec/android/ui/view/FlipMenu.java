/*
 * Holds a vertical list of collapsible FlipMenuItem rows on a shared background. Each addMenuItem
 * overload builds a row from the menu's own context, appends it at full width and content height
 * in call order, and returns it so the caller can fill it later. Overloads without a separator
 * argument pass true.
 */
package com.miritec.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.miritec.android.safetymap.R;

public class FlipMenu extends LinearLayout {
	
	public FlipMenu(Context context) 
	{
		super(context);
		init();
	}
	
	public FlipMenu(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		this.setBackgroundResource(R.drawable.flip_menu_item_backround);
		this.setOrientation(LinearLayout.VERTICAL);
	}
	public void addMenuItem(FlipMenuItem item)
	{
		addView(item,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	}
	public FlipMenuItem addMenuItem(CharSequence title,CharSequence data, Boolean separator)
	{
		FlipMenuItem item =  new FlipMenuItem(getContext(),title,data,separator);
		addMenuItem(item);
		return item;
	}
	public FlipMenuItem addMenuItem(CharSequence title,CharSequence data)
	{
		return addMenuItem(title, data, true);
	}

	public FlipMenuItem addMenuItem(CharSequence title,Boolean separator)
	{
		FlipMenuItem item =  new FlipMenuItem(getContext(),title, separator);
		addMenuItem(item);
		return item;
	}
	public FlipMenuItem addMenuItem(CharSequence title)
	{
		return addMenuItem(title, true);
	}
	public FlipMenuItem getMenuItem(int index){
		// Throws ClassCastException if another kind of view was added, and gives null for an index
		// outside the children.
		return (FlipMenuItem) getChildAt(index);
	}
}
