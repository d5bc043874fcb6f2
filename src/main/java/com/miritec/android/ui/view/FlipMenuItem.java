/*
 * Builds a collapsible menu row: a clickable title with an arrow above a data area that holds a
 * text view plus any added views. The context and inflater constructors run init, which inflates
 * the row layout into this view and caches its parts. The title constructors chain through them,
 * so the cached fields exist before a title or data is set. Tapping the title flips the data area
 * between shown and gone.
 */
package com.miritec.android.ui.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

public class FlipMenuItem extends LinearLayout implements View.OnClickListener {

	private TextView mTitleText;
	private TextView mDataText;
	private ImageView mImg;
	private ViewGroup mDataViewGroup; 
	
	public FlipMenuItem(Context context) 
	{
		super(context);
		init();
	}
	   /**
     * Constructor used by the layout inflater.
     */
    public FlipMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
    	inflate(getContext(),R.layout.flip_menu_item,this);
    	mTitleText = (TextView) findViewById(R.id.flip_menu_title_text);
    	mDataText = (TextView) findViewById(R.id.flip_menu_data);
    	mImg = (ImageView) findViewById(R.id.flip_menu_img);
    	mDataViewGroup = (ViewGroup) findViewById(R.id.flip_nemu_data_viewgroup);
    	findViewById(R.id.flip_menu_title).setOnClickListener(this);
    }
	public FlipMenuItem(Context context,CharSequence title,Boolean separator) 
	{
		this(context);
		// The separator is boxed, so a null value throws when unboxed; false removes the separator
		// from layout rather than only hiding it.
		if(!separator)
		{
			findViewById(R.id.flip_menu_separator).setVisibility(View.GONE);
		}
		mTitleText.setText(title);
	}
	public FlipMenuItem(Context context,CharSequence title,CharSequence data, Boolean separator) 
	{
		this(context,title,separator);
		// Only an exact SpannableString takes the link-enabled path; subclasses and other
		// CharSequences are set as plain text, and null data throws here.
		if(data.getClass() == SpannableString.class)
    	{
    		setDataFromSpannable((SpannableString)data);
    	}
    	else
    	{
    		mDataText.setText(data);
    	}
	}
	public void setData(CharSequence data)
	{
		mDataText.setText(data);
	}
	
	public void setDataFromSpannable(SpannableString data)
    {
    	// Auto-linking is turned off so only the spans already in the text become links, and
    	// LinkMovementMethod makes those spans respond to taps.
    	mDataText.setAutoLinkMask(0);
    	mDataText.setMovementMethod(LinkMovementMethod.getInstance());
    	mDataText.setText(data, TextView.BufferType.SPANNABLE);
    }
	public void setDataFromHtml(CharSequence data)
	{
    	mDataText.setAutoLinkMask(0);
    	mDataText.setMovementMethod(LinkMovementMethod.getInstance());
    	mDataText.setText(Html.fromHtml(data.toString()));
	}
	public void addViewToData(View view)
	{
		mDataViewGroup.addView(view);
	}
	@Override
	public void onClick(View v)
	{
		// Anything not VISIBLE, including INVISIBLE, counts as collapsed and is expanded with the
		// down arrow.
		if(mDataViewGroup.getVisibility() == View.VISIBLE)
		{
			mImg.setBackgroundResource(R.drawable.arrow_right);
			mDataViewGroup.setVisibility(View.GONE);
		}
		else
		{
			mImg.setBackgroundResource(R.drawable.arrow_down);
			mDataViewGroup.setVisibility(View.VISIBLE);
		}
	}

}
