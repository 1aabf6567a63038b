package com.velmerio.sport.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait dialog with a message, which the member cannot cancel.
 */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        // Back and taps outside do not dismiss it; the caller must call dismiss.
        setCancelable(false);
    }
}
