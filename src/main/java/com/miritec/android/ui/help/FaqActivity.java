/*
 * Shows the FAQ screen. It sets the header text to the FAQ title and fills the faq_menu1 FlipMenu
 * with eight entries, each a title string paired with its data string. A help-faq metrics event is
 * recorded each time the screen starts.
 */
package com.miritec.android.ui.help;

import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.view.FlipMenu;
import com.miritec.android.utils.Metrics;

public class FaqActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.faq_screen);
		
		TextView txt_backtitle = (TextView)findViewById(R.id.txt_backtitle);
		txt_backtitle.setText(R.string.faq);
		
		// Entries are added in order, faq01 through faq08. A new question needs both a title and a
		// data string resource, plus one more call here.
		FlipMenu menu = (FlipMenu)findViewById(R.id.faq_menu1);
		menu.addMenuItem(getString(R.string.faq01_title), getString(R.string.faq01_data));
		menu.addMenuItem(getString(R.string.faq02_title), getString(R.string.faq02_data));
		menu.addMenuItem(getString(R.string.faq03_title), getString(R.string.faq03_data));
		menu.addMenuItem(getString(R.string.faq04_title), getString(R.string.faq04_data));
		menu.addMenuItem(getString(R.string.faq05_title), getString(R.string.faq05_data));
		menu.addMenuItem(getString(R.string.faq06_title), getString(R.string.faq06_data));
		menu.addMenuItem(getString(R.string.faq07_title), getString(R.string.faq07_data));
		menu.addMenuItem(getString(R.string.faq08_title), getString(R.string.faq08_data));
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Metrics.event("help-faq");
	}
}
