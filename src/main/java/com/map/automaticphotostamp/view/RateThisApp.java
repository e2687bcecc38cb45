package com.map.automaticphotostamp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.map.automaticphotostamp.utils.PrefsUtils;

/**
 * Asks the user to rate the app on its market page once it has been used often enough.
 */
public class RateThisApp {

    private static final int USES_BEFORE_PROMPT = 10;

    private static final String PREFS_USE_COUNT = "rate_use_count";
    private static final String PREFS_NEVER_ASK = "rate_never_ask";

    /**
     * Counts one use.
     */
    public static void onCreate(Context context) {
        if (context == null) return;
        PrefsUtils.putInt(context, PREFS_USE_COUNT,
                PrefsUtils.getInt(context, PREFS_USE_COUNT, 0) + 1);
    }

    /**
     * Shows the rate dialog when enough uses have been counted, and counts again from zero, so
     * "Later" (or leaving the dialog) asks again after as many uses. "Rate" and "No thanks" end it.
     */
    public static void showRateDialogIfNeeded(final Activity activity) {
        if (PrefsUtils.getBoolean(activity, PREFS_NEVER_ASK, false)
                || PrefsUtils.getInt(activity, PREFS_USE_COUNT, 0) < USES_BEFORE_PROMPT) return;
        PrefsUtils.putInt(activity, PREFS_USE_COUNT, 0);
        final DialogInterface.OnClickListener neverAsk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtils.putBoolean(activity, PREFS_NEVER_ASK, true);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate"
                        + " it? Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        neverAsk.onClick(dialog, which);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No market app on this device.
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No thanks", neverAsk)
                .show();
    }
}
