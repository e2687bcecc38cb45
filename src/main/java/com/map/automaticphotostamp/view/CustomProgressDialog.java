package com.map.automaticphotostamp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A non-cancelable dialog showing a spinning progress bar while the app waits.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }

    /**
     * Closes the dialog for good, so it never outlives its activity.
     */
    @Override
    public void hide() {
        dismiss();
    }
}
