/*
 * Runs as a title-less activity with a translucent background that asks for one piece of input and
 * hands it back to the caller. The starting intent may carry a message, a default value, a hint, a
 * button label and an InputType. Each string is applied only when it is non-empty. Pressing send
 * returns the field's text under EXTRA_INPUTTEXT with RESULT_OK and finishes.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

public class AlertInputDialog extends Activity {
    /**
     * These are intent extra keys shared with callers. Callers set the others on the starting
     * intent and read EXTRA_INPUTTEXT from the result.
     */
    public final static String EXTRA_INPUTTYPE = "com.miritec.ui.INPUT_TYPE";

    public static final String EXTRA_MESSAGE = "com.miritec.ui.MESSAGE";
    public static final String EXTRA_HINT = "com.miritec.ui.HINT";
    public static final String EXTRA_DEFAULT_INPUT = "com.miritec.ui.DEFAULT_INFO";
    public static final String EXTRA_INPUTTEXT = "com.miritec.ui.INPUT_TEXT";

    private static final String LOG_TAG = "AlertInputDialog";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove the Title from the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content is set only after the no-title feature is requested, because Android requires
        // window features to be requested before setContentView.
        setContentView(R.layout.alert_input);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        initUI();
    }

    void initUI() {
        // Get Intent
        Intent intent = getIntent();

        // Fill message, if defined
        String text = intent.getStringExtra(EXTRA_MESSAGE);
        if(!TextUtils.isEmpty(text))
            ((TextView) findViewById(R.id.txt_message)).setText(text);

        // Fill default data, if defined
        text = intent.getStringExtra(EXTRA_DEFAULT_INPUT);
        if(!TextUtils.isEmpty(text))
            ((EditText) findViewById(R.id.edit_data)).setText(text);

        // Fill hint text, if defined
        text = intent.getStringExtra(EXTRA_HINT);
        if(!TextUtils.isEmpty(text))
            ((EditText) findViewById(R.id.edit_data)).setHint(text);

        // Set send button label
        text = intent.getStringExtra("btn_label");
        // This label key is the bare string btn_label rather than an EXTRA_ constant, so callers
        // must use that literal. When no input type is given, the field falls back to
        // TYPE_CLASS_TEXT.
        if(!TextUtils.isEmpty(text))
            ((Button) findViewById(R.id.btn_send)).setText(text);

        // Get the input type
        int type = intent.getIntExtra(EXTRA_INPUTTYPE, InputType.TYPE_CLASS_TEXT);
        ((EditText) findViewById(R.id.edit_data)).setInputType(type);

        // Define send button event
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Define input data and return
                Intent data = new Intent();
                // The text is read when the button is clicked, so it is whatever the field holds
                // then, which may be an empty string.
                data.putExtra(EXTRA_INPUTTEXT, ((EditText) findViewById(R.id.edit_data)).getText().toString());
                // Only this path sets a result. Leaving by back keeps the activity's default
                // RESULT_CANCELED with no data.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
