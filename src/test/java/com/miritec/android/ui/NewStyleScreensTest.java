/*
 * Launches the terms-of-service screen through the Host harness under Robolectric. It checks the
 * URL its web view last loaded, the text of its back-title view, and that this title stays hidden
 * even though its text is set.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewStyleScreensTest {

    @Test
    public void theTermsOfServiceOpenTheirPage() throws Exception {
        Host host = new Host();
        Activity terms = host.launch(new Intent(host.app, TermsOfServiceActivity.class));
        // Robolectric's WebView shadow records each load instead of fetching it, so the last
        // loaded URL is exactly what the screen asked to show.
        assertEquals("http://tos.example/app-tos/", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        TextView title = terms.findViewById(R.id.txt_backtitle);
        assertEquals("Terms of Service", title.getText().toString());
        assertEquals(View.GONE, title.getVisibility());
    }
}
