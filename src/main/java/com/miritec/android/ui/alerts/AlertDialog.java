/*
 * Shows a one-button message alert built on BaseAlert: it hides the progress indicator, shows the
 * constructor's message, and gives the button the label Ok so that it dismisses the alert.
 */
package com.miritec.android.ui.alerts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.miritec.android.ui.BaseAlert;

public class AlertDialog extends BaseAlert {
    private String message;

    public AlertDialog(Context context, String message){
        super(context);
        this.message =  message;
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        hideProgress();

        // A null or empty message leaves the message view's layout text in place.
        if (!TextUtils.isEmpty(message))
            getMessage().setText(message);

        Button btn = getButton();
        btn.setText("Ok");
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if( isShowing()){
                    dismiss();  // Close dialog
                }
            }
        });
    }
}
