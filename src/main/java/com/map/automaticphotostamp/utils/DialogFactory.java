/*
 * Builds and shows platform AlertDialogs in two families: text dialogs whose null arguments fall
 * back to default message and button labels, and themed dialogs that host a caller-supplied view.
 * The text dialogs wrap the caller's listeners so that the dialog is dismissed before the callback
 * runs. The custom-view dialogs attach the positive handler to the Button itself after show().
 * This is needed because a listener given to the builder would close the dialog on every press.
 * With the handler on the Button, the caller's listener decides when the dialog closes, for
 * example after checking what was typed into the view.
 */
package com.map.automaticphotostamp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.map.automaticphotostamp.R;

public class DialogFactory {
    /**
     * Returns the created dialog even when it is not shown. show() runs only when the context is
     * an Activity that is not finishing, so with any other context the caller gets back a dialog
     * that has not been shown.
     */
    public static Dialog showDialogWithTwoButton(final Context context, String title, final String message,
                                                 String positiveButton, String negativeButton,
                                                 DialogInterface.OnClickListener onPositiveClickListener, final DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // A null positive listener is replaced by one that does nothing, so pressing the button
        // just closes the dialog.
        if (onPositiveClickListener == null) {
            onPositiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
        }
        if (title != null) alertDialogBuilder.setTitle(title);
        if (positiveButton == null) positiveButton = "OK";
        // A null message falls back to a fixed confirmation question rather than an empty body.
        if (message == null) alertDialogBuilder.setMessage("Are you sure ?");
        else alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(positiveButton, onPositiveClickListener);
        if (negativeButton == null) negativeButton = "Cancel";
        // The wrapper dismisses first and then forwards to the caller's listener if one was given,
        // so a null listener only closes the dialog.
        alertDialogBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onNegativeClickListener != null)
                    onNegativeClickListener.onClick(dialog, which);
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Showing a dialog over a finishing Activity can fail with a bad window token, so the
        // dialog is created but not shown in that case.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Unlike the two-button variant, it always shows the dialog, returns nothing and makes it
     * non-cancelable, so back presses and outside touches cannot close it; only the button can.
     */
    public static void showDialogWithOneButton(Context context, String title, String message,
                                               String positiveButton, final DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) alertDialogBuilder.setTitle(title);
        if (positiveButton == null) positiveButton = "OK";
        if (message == null) alertDialogBuilder.setMessage("Are you sure ?");
        else alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onPositiveClickListener != null)
                    onPositiveClickListener.onClick(dialog, which);
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // custom alert with save and cancel button
    public static AlertDialog showCustomAlertDialog(Context context, View view, int title, int positiveBtn, int negativeBtn, final DialogInterface.OnClickListener positiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        // A value of -1 for title, positiveBtn or negativeBtn selects the default: no title,
        // R.string.save and R.string.cancel respectively.
        if (title != -1) builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(false);
        // The null listener here is replaced after show(); positiveButtonClickListener must be
        // non-null and must dismiss the dialog itself, or the dialog stays open.
        builder.setPositiveButton((positiveBtn == -1) ? R.string.save : positiveBtn, null);
        builder.setNegativeButton((negativeBtn == -1) ? R.string.cancel : negativeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so this step must come
        // after dialog.show().
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveButtonClickListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    // custom alert with ok button
    public static void showCustomOneButtonAlertDialog(Context context, View view, int title, final DialogInterface.OnClickListener positiveButtonClickListener) {
        // Follows the same pattern as showCustomAlertDialog, but with one OK button and no cancel
        // path, so only the caller's listener can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        if (title != -1) builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveButtonClickListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
            }
        });
    }
}
