package com.map.automaticphotostamp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.interfaces.ItemSelectListener;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fonts the user can stamp with: the font files in the assets and the Google Fonts
 * families saved by AddFontFormat. Each row shows the sample text in its font, the selected font
 * is marked, and a tap hands the font name to the listener and closes the dialog.
 */
public class FontFormatSelectionDialog {

    private Context context;
    private String sampleText;
    private String selectedFont;
    private ItemSelectListener itemSelectListener;

    public FontFormatSelectionDialog(Context context, String sampleText, String selectedFont, ItemSelectListener itemSelectListener) {
        this.context = context;
        this.sampleText = sampleText;
        this.selectedFont = selectedFont;
        this.itemSelectListener = itemSelectListener;
    }

    public void show() {
        final List<String> fonts = new ArrayList<>();
        try {
            for (String asset : context.getAssets().list("")) {
                if (asset.endsWith(".ttf"))
                    fonts.add(asset);
            }
        } catch (IOException ignored) {
        }
        fonts.addAll(PrefsUtils.getList(context, Global.TAG_SELECTED_FONTS, new ArraySet<String>()));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, fonts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                String font = getItem(position);
                // Without a sample text the row shows the font's own name.
                textView.setText(TextUtils.isEmpty(sampleText) ? font : sampleText);
                CommonUtilities.setTypeFace(context, font, textView);
                return textView;
            }
        };

        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(R.string.font_format)
                .setSingleChoiceItems(adapter, fonts.indexOf(selectedFont), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        itemSelectListener.onSelect(which, fonts.get(which));
                    }
                })
                .show();
    }
}
