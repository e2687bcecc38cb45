/*
 * Edits the signature stamp settings (its text, colour, font size, font face, position and an
 * optional logo image) and stores each one through PrefsUtils under Signature* and tag_* keys. The
 * stored values are loaded once in onCreateView, and each editor writes its change back and
 * refreshes its label straight away. Colour, font face and logo are reached through
 * mainActivity.inAppPurchase.startPurchase and run only in its onPurchaseDone callback. The other
 * items run only after the interstitial ad closes. The chosen logo comes back through
 * onActivityResult with request code 1 and is stored as a bitmap preference.
 */
package com.map.automaticphotostamp.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.AddFontFormat;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.activities.StampPositionActivity;
import com.map.automaticphotostamp.inappbilling.PurchaseListener;
import com.map.automaticphotostamp.interfaces.FontSizeSelectListener;
import com.map.automaticphotostamp.interfaces.ItemSelectListener;
import com.map.automaticphotostamp.utils.AdUtils;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.FontFormatSelectionDialog;
import com.map.automaticphotostamp.view.FontSizeSelectionDialog;
import com.map.automaticphotostamp.view.RateThisApp;

public class SignatureStampFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Fallback text used whenever SignatureStampText has not been stored yet, both on load and
     * when the input dialog is filled.
     */
    public static final String DEFAULT_SIGNATURE = "Signature";
    SwitchCompat switchStamp;
    TextView txtDateFormat;
    TextView txtFontFormat;
    TextView txtDateFormatLabel;
    TextView txtFontSize;
    /**
     * Set only when the host is a MainActivity. The purchase-gated listeners, dialogs and
     * preference calls all go through it.
     */
    MainActivity mainActivity;
    LinearLayout llFontFormat;
    LinearLayout llFontSize;
    LinearLayout llStampColor;
    ImageView imgGetMoreFont;
    ImageView imgSelectedColor;
    ImageView ivLogo;
    LinearLayout llLogo;
    CheckBox cbAddLogo;
    /**
     * Starts as the stored colour and is only used as the picker's initial colour.
     */
    int signatureStampColor;
    /**
     * Holds the text loaded in onCreateView. It is not updated when the input dialog saves a new
     * text; that handler writes the preference and the labels directly.
     */
    String signature;
    AdUtils adUtils;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature_settings, container, false);
        // AdUtils is built with the host activity and used both for the click interstitial and for
        // the counter decreased on every switch change.
        adUtils=new AdUtils(getActivity());
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        // Read before initViews because both the value label and the font preview show this text.
        signature = PrefsUtils.getString(getActivity(), "SignatureStampText", DEFAULT_SIGNATURE);
        initViews(view);
        bindClickEvent();
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    private void initViews(View view) {
        switchStamp = view.findViewById(R.id.switchStamp);
        // The listener is attached before setChecked, so when the stored value is true,
        // onCheckedChanged runs during setup and writes the same value again, decreases the ad
        // counter and logs the event.
        switchStamp.setOnCheckedChangeListener(this);
        switchStamp.setChecked(PrefsUtils.getBoolean(getActivity(), "SignatureStampEnabled", false));

        txtDateFormatLabel = view.findViewById(R.id.txtDateFormatLabel);
        switchStamp.setText(R.string.signature_stamp);
        txtDateFormatLabel.setText(R.string.signature);

        llStampColor = view.findViewById(R.id.llStampColor);
        // This listener is replaced in bindClickEvent, so tapping the colour row goes through the
        // purchase flow instead of the ad.
        llStampColor.setOnClickListener(this);
        imgSelectedColor = view.findViewById(R.id.imgSelectedColor);
        signatureStampColor = PrefsUtils.getInt(getActivity(), "SignatureStampColor", Color.parseColor("#FADC4F"));
        imgSelectedColor.setBackgroundColor(signatureStampColor);

        txtDateFormat = view.findViewById(R.id.txtDateFormat);
        txtDateFormat.setText(signature);
        view.findViewById(R.id.llDateFormat).setOnClickListener(this);

        llFontSize = view.findViewById(R.id.llFontSize);
        llFontSize.setOnClickListener(this);
        txtFontSize = view.findViewById(R.id.txtFontSize);
        txtFontSize.setText(String.valueOf(PrefsUtils.getInt(getActivity(), "SignatureFontSize", Global.DEFAULT_FONT_SIZE)));

        llFontFormat = view.findViewById(R.id.llFontFormat);
        txtFontFormat = view.findViewById(R.id.txtFontFormat);
        String fontFormat = PrefsUtils.getString(getActivity(), "SignatureFontFormat", "OpenSans-Regular.ttf");
        CommonUtilities.setTypeFace(getActivity(), fontFormat, txtFontFormat);
        // The font label previews the signature text in the stored typeface rather than showing
        // the font's name.
        txtFontFormat.setText(signature);

        imgGetMoreFont = view.findViewById(R.id.imgGetMoreFont);
        imgGetMoreFont.setOnClickListener(this);

        view.findViewById(R.id.llStampPosition).setOnClickListener(this);

        llLogo = view.findViewById(R.id.llLogo);
        ivLogo = view.findViewById(R.id.ivLogo);
        if (PrefsUtils.getBitmap(getActivity(), "tag_logo") != null)
            ivLogo.setImageBitmap(PrefsUtils.getBitmap(getActivity(), "tag_logo"));

        cbAddLogo = view.findViewById(R.id.cbAddLogo);
        // The stored state is applied before the listener is attached, so restoring it does not
        // open the image picker.
        cbAddLogo.setChecked(PrefsUtils.getBoolean(getActivity(), "tag_add_logo", false));
        cbAddLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is stored first. If no logo is stored yet, checking the box also opens
                // the picker; when a logo exists, only the flag changes.
                PrefsUtils.putBoolean(getActivity(), "tag_add_logo", isChecked);

                if (PrefsUtils.getBitmap(getActivity(), "tag_logo") == null && isChecked) {
                    selectImage();
                }
            }
        });

    }

    /**
     * These listeners run only after startPurchase reports onPurchaseDone. The colour row's
     * listener set in initViews is overwritten here.
     */
    private void bindClickEvent() {
        llStampColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.inAppPurchase.startPurchase(true, new PurchaseListener() {
                    @Override
                    public void onPurchaseDone() {
                        Answers.getInstance().logCustom(new CustomEvent("TimeStamp Color"));
                        // The purchase callback can arrive after the activity has begun finishing,
                        // so the dialog is shown only while it is still alive.
                        if (!mainActivity.isFinishing()) {
                            RateThisApp.onCreate(mainActivity);
                            showColorPickerDialog();
                        }
                    }
                });
            }
        });
        llFontFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.inAppPurchase.startPurchase(true, new PurchaseListener() {
                    @Override
                    public void onPurchaseDone() {
                        Answers.getInstance().logCustom(new CustomEvent("Signature Stamp font format"));
                        // The dialog receives the current signature and font so it can preview the
                        // text and highlight the active font; the choice comes back through
                        // fontFormatSelectListener.
                        String signatureText = PrefsUtils.getString(mainActivity, "SignatureStampText", DEFAULT_SIGNATURE);
                        String selectedFont = PrefsUtils.getString(mainActivity, "SignatureFontFormat", "OpenSans-Regular.ttf");
                        FontFormatSelectionDialog fontFormatSelectionDialog =
                                new FontFormatSelectionDialog(mainActivity, signatureText, selectedFont, fontFormatSelectListener);
                        fontFormatSelectionDialog.show();
                    }
                });
            }
        });

        llLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.inAppPurchase.startPurchase(true, new PurchaseListener() {
                    @Override
                    public void onPurchaseDone() {
                        Answers.getInstance().logCustom(new CustomEvent("Signature Logo"));
                        selectImage();
                    }
                });
            }
        });
    }

    /**
     * The picker opens on the current colour, with presets off and the alpha slider on. The picked
     * colour is delivered to onColorSelected by whatever receives the picker's result.
     */
    public void showColorPickerDialog() {

        ColorPickerDialog dialog = ColorPickerDialog.newBuilder().setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setAllowPresets(false)
                .setColor(signatureStampColor)
                .setShowAlphaSlider(true)
                .create();

        FragmentTransaction ft = mainActivity.getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        // commitAllowingStateLoss avoids the exception a plain commit throws when the purchase
        // callback arrives after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(final View v) {
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                clickedView(v);
            }
        });
    }

    private void clickedView(View v){
        // Reads the host again, since this runs from an ad-close callback some time after
        // onCreateView.
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        RateThisApp.onCreate(getActivity());
        switch (v.getId()) {
            case R.id.llDateFormat:
                Answers.getInstance().logCustom(new CustomEvent("Signature Stamp value"));
                View inputView = LayoutInflater.from(mainActivity).inflate(R.layout.signature_input_view, null);
                final EditText edtSignature = inputView.findViewById(R.id.edtSignature);
                // The field is filled with the stored text or DEFAULT_SIGNATURE, and the cursor is
                // placed at the end so the user can edit or append.
                edtSignature.setText(PrefsUtils.getString(mainActivity, "SignatureStampText", DEFAULT_SIGNATURE));
                edtSignature.setSelection(edtSignature.getText().length());
                DialogFactory.showCustomAlertDialog(mainActivity,
                        inputView,
                        R.string.enter_signature,
                        -1,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String signature = edtSignature.getText().toString();
                                // Empty input shows an error and leaves the dialog open. Otherwise
                                // the text is saved and both the value label and the font preview
                                // show it.
                                if (TextUtils.isEmpty(signature)) {
                                    edtSignature.setError(getString(R.string.please_enter_sgnature));
                                } else {
                                    dialog.dismiss();
                                    PrefsUtils.putString(mainActivity, "SignatureStampText", signature);
                                    txtDateFormat.setText(signature);
                                    txtFontFormat.setText(signature);
                                }
                            }
                        });
                break;
            case R.id.llFontSize:
                Answers.getInstance().logCustom(new CustomEvent("Signature Stamp font size"));
                // The dialog opens with the stored size, 14 by default, selected; the new size
                // comes back through fontSizeSelectListener.
                int selectedFontSize = PrefsUtils.getInt(mainActivity, "SignatureFontSize", Global.DEFAULT_FONT_SIZE);
                FontSizeSelectionDialog fontSizeSelectionDialog =
                        new FontSizeSelectionDialog(mainActivity, fontSizeSelectListener, selectedFontSize);
                fontSizeSelectionDialog.show();
                break;

            case R.id.llStampPosition:
                Answers.getInstance().logCustom(new CustomEvent("Signature Stamp font position"));
                Intent intent = new Intent(mainActivity, StampPositionActivity.class);
                intent.putExtra("AdjustStampType", Global.TAG_ADJUST_SIGNATURE_STAMP);
                startActivity(intent);
                break;

            case R.id.imgGetMoreFont:
                Answers.getInstance().logCustom(new CustomEvent("Signature Stamp more font"));
                // Opens the screen for adding fonts; fonts added there are not picked up here
                // until the font dialog is opened again.
                startActivity(new Intent(mainActivity, AddFontFormat.class));
                break;

        }
    }

    /**
     * Opens the gallery for images; request code 1 is the only code onActivityResult handles.
     */
    private void selectImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Global.PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is used only on success, for request code 1, and with a non-null content URI;
        // a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == Global.PICK_IMAGE && data != null && data.getData() != null) {
            Glide.with(getActivity())
                    .asBitmap()
                    .load(data.getData())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The logo is stored before the box is checked, so the checkbox
                            // listener then finds a stored logo and does not reopen the picker.
                            // Returning false lets Glide still place the bitmap into ivLogo.
                            PrefsUtils.putBitmap(getActivity(), "tag_logo", resource);
                            cbAddLogo.setChecked(true);
                            return false;
                        }
                    })
                    .into(ivLogo);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle, including the one fired during initViews, decreases the ad counter and
        // records the new enabled state.
        adUtils.decreaseCount();
        RateThisApp.onCreate(getActivity());
        PrefsUtils.putBoolean(getActivity(), "SignatureStampEnabled", isChecked);
        Answers.getInstance().logCustom(new CustomEvent("Signature Enable changed")
                .putCustomAttribute("Enabled", isChecked ? 1 : 0));
    }

    /**
     * Public so the host can forward the picker's result. It re-finds the swatch if the field is
     * null while a view exists, and it only repaints the swatch.
     */
    public void onColorSelected(int dialogId, @ColorInt int color) {
        if (imgSelectedColor == null && getView() != null) {
            imgSelectedColor = getView().findViewById(R.id.imgSelectedColor);
        }
        if (imgSelectedColor != null) {
            imgSelectedColor.setBackgroundColor(color);
        }
    }

    /**
     * The item is the font file name as a String. It is saved and applied to the preview label;
     * the position argument is ignored.
     */
    ItemSelectListener fontFormatSelectListener = new ItemSelectListener() {
        @Override
        public void onSelect(int position, Object item) {
            String typeface = (String) item;
            PrefsUtils.putString(mainActivity, "SignatureFontFormat", typeface);
            CommonUtilities.setTypeFace(mainActivity, typeface, txtFontFormat);
        }
    };

    /**
     * The item is the chosen size. It is saved under SignatureFontSize and shown as text; the
     * position argument is ignored.
     */
    FontSizeSelectListener fontSizeSelectListener = new FontSizeSelectListener() {
        @Override
        public void onSelect(int position, int item) {
            PrefsUtils.putInt(mainActivity, "SignatureFontSize", item);
            txtFontSize.setText(String.valueOf(item));
        }
    };

}
