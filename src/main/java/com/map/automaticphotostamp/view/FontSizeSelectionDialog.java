/*
 * Builds one label for each size in the inclusive range and checks the row that matches the stored
 * size. Row index and size differ by MINIMUM_FONT_SIZE in both directions, so the listener
 * receives both.
 */
package com.map.automaticphotostamp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.interfaces.FontSizeSelectListener;
import com.map.automaticphotostamp.utils.Global;

/**
 * Lists the font sizes from Global.MINIMUM_FONT_SIZE to Global.MAXIMUM_FONT_SIZE with the stored
 * one marked; a tap hands the size to the listener and closes the dialog.
 */
public class FontSizeSelectionDialog {

    private Context context;
    private FontSizeSelectListener fontSizeSelectListener;
    private int selectedSize;

    public FontSizeSelectionDialog(Context context, FontSizeSelectListener fontSizeSelectListener, int selectedSize) {
        this.context = context;
        this.fontSizeSelectListener = fontSizeSelectListener;
        this.selectedSize = selectedSize;
    }

    public void show() {
        // The range includes both ends: if the limits were 10 and 40, the array would hold 31
        // labels, "10" to "40".
        String[] sizes = new String[Global.MAXIMUM_FONT_SIZE - Global.MINIMUM_FONT_SIZE + 1];
        for (int i = 0; i < sizes.length; i++)
            sizes[i] = String.valueOf(Global.MINIMUM_FONT_SIZE + i);

        // The checked row is the stored size minus the minimum; with a minimum of 10, size 12
        // checks row 2.
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(R.string.font_size)
                .setSingleChoiceItems(sizes, selectedSize - Global.MINIMUM_FONT_SIZE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the listener runs, so the listener can open
                        // another dialog without stacking it on this one.
                        dialog.dismiss();
                        // The row index is turned back into a size; with a minimum of 10, row 2
                        // gives 12.
                        fontSizeSelectListener.onSelect(which, Global.MINIMUM_FONT_SIZE + which);
                    }
                })
                .show();
    }
}
