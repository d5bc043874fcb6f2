/*
 * Shows one emergency section of a family member's profile as a grid. The integer "type" extra,
 * defaulting to -1, chooses the section through EmergencySections, which supplies its names,
 * title, metrics suffix and grid adapter. onCreate sets the header, the bottom text and the grid's
 * spacing. The member-dependent parts, namely the title with photo, the adapter and the empty
 * message, wait for onServiceConnected because they read the family member from the service.
 */
package com.miritec.android.ui.emergency;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

/**
 * This activity shows the Emergency data in a grid
 * 
 */
public class EmergencyActivity extends BaseFamilyMemberActivity
{
	private final static String LOG_TAG = "EmergencyActivity";
	/**
	 * Section built from the type extra; used again on every resume and when the service connects.
	 */
	private EmergencySections.EmergencySection section;
	private FamilyPhotoCache photoCache;
	private int type;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate( icicle, R.layout.emergency_screen);

		type = getIntent().getIntExtra("type", -1);
		section = EmergencySections.createEmergencySection( type);
		photoCache = new FamilyPhotoCache();

		//format emergency contacts text based on section type
		String bottomText;
		// The contacts section replaces the per-member title with its own header and uses fixed
		// bottom text, while other sections insert their plural name into a format string.
		if (type == EmergencySections.EMERGENCY_CONTACTS)
		{
			findViewById(R.id.emergency_title).setVisibility(View.GONE);
			findViewById(R.id.contacts_header).setVisibility(View.VISIBLE);
			
			bottomText = getString(R.string.emergency_contacts_bottom_text);
		}
		else
		{
			findViewById(R.id.emergency_title).setVisibility(View.VISIBLE);
			findViewById(R.id.contacts_header).setVisibility(View.GONE);
			
			bottomText = String.format(getString(R.string.emergency_bottom_text), section.getNamePlural());			
		}

		// The bottom text may carry HTML markup, which is parsed into styled text before display.
		SpannedString spanBottomText = new SpannedString(Html.fromHtml(bottomText));
		
		TextView emergencyBottomText = (TextView) findViewById(R.id.emergency_bottom_text);
		emergencyBottomText.setText(spanBottomText);
		
		GridView grid = (GridView) findViewById(R.id.emergency_menu);
		
	
		//if category section, shrink the grid with side margins and add cell padding.
		
		if(type > 0)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			params.leftMargin = Utils.convertDipsToPixels(this, 10);
			params.rightMargin = Utils.convertDipsToPixels(this, 10);
		
			grid.setLayoutParams(params);
			
			
			int spacing = Utils.convertDipsToPixels(this, 5);
			grid.setPadding(spacing, spacing, spacing, spacing);
			
					
		}
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The event name ends with the section's suffix, so each section is counted separately
		// every time the screen resumes.
		Metrics.event("miniprofile-profile-" + section.getSuffix());
	}

	@Override
	public void onServiceConnected()
	{
		super.onServiceConnected();
		initUI();
	}

	
	
	private void initUI()
	{
		FamilyMember fm = getFamilyMember();
		GridView grid = (GridView) findViewById(R.id.emergency_menu);

		TextView emergency_title = (TextView) findViewById(R.id.emergency_title);
		// Builds a possessive title from the member's first name followed by the section title.
		emergency_title.setText(String.format("%s's %s", getFirstName(), section.getTitle()));
		
		// When the cache has no bitmap for this user, the bundled member photo is used instead.
		Bitmap bitmap = photoCache.getFamilyPhoto( EmergencyActivity.this, getUid());
		
		Drawable photoDraw;
		if (bitmap != null)
		{
			photoDraw = new BitmapDrawable(bitmap);
		}
		else
		{
			photoDraw = getResources().getDrawable(R.drawable.member_photo);
		}

		// Rounds the photo's corners with a radius of 13 before placing it to the left of the
		// title text.
		RoundRectDrawable roundRect = new RoundRectDrawable(photoDraw, 13.0f);
		emergency_title.setCompoundDrawablesWithIntrinsicBounds(roundRect, null, null, null);

		TextView back_title = (TextView) findViewById(R.id.txt_backtitle);
		back_title.setText(section.getNamePlural());

		BaseAdapter adapter = section.createAdapter( this, fm);

		grid.setAdapter(adapter);

		//If adapter is empty, show 'empty data' view.
		if (adapter.getCount() == 0)
		{
			// With no items, the grid and the contacts description are hidden, and a message
			// naming the section and the member's first name is shown instead.
			String str = String.format(
					"It doesn't look like there are any %s in %s's profile. Add one at www.app.example",
					section.getText(), fm.getFirstName());

			TextView emptyData = (TextView) findViewById(R.id.empty_data);
			emptyData.setText(str);
			emptyData.setVisibility(View.VISIBLE);
			grid.setVisibility(View.GONE);
			
			findViewById(R.id.contacts_description).setVisibility(View.GONE);
		}
	}
}
