/*
 * A custom frame that inflates the status bar layout into itself and fills in its two text views.
 * The main line comes from the XML text attribute, or a fixed slogan if that is absent. The second
 * line comes from the subtext attribute, or else the installed package's version name, and is
 * shown after "for Android version".
 */
package com.miritec.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

public class AppStatusBar extends FrameLayout {

  public AppStatusBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    Init(context, attrs);
  }

  public AppStatusBar(Context context) {
    super(context);
    Init(context, null);
  }

  private void Init(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.app_status_bar, this, true);
    String text = null;
    String subText = null;

    if (attrs != null) {
      // The attributes are read with no namespace, so the layout XML writes them as plain text and
      // subtext.
      text = attrs.getAttributeValue(null, "text");
      subText = attrs.getAttributeValue(null, "subtext");
    }
    if (text == null) {
      text = "Your family safety and security solution";
    }
    if (subText == null) {
      // This value is kept if the package lookup fails, which gives "for Android version INVALID
      // BUILD".
      subText = "INVALID BUILD";
      try {
        subText = context.getPackageManager()
                         .getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // keep the fallback text
      }
    }

    TextView textView = (TextView) findViewById(R.id.app_status_bar_text);
    TextView subTextView = (TextView) findViewById(R.id.app_status_bar_subtext);
    if (textView != null) {
      textView.setText(text);
    }
    if (subTextView != null) {
      subTextView.setText("for Android version " + subText);
    }
  }
}
