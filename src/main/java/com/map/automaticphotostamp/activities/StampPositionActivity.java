/*
 * Lets the user drag the date, signature and location text stamps and a logo over a preview photo,
 * and saves each position in preferences in coordinates relative to the drawn preview bitmap.
 * onCreate shows the cached preview or prompts for a camera capture, which returns through
 * onActivityResult. measurePreviewSize then records the bitmap's on-screen offset (xStart, yStart)
 * and size, and only after that calls the four display methods. Those methods read saved
 * positions, reset out-of-range ones to defaults and place the views. ChoiceTouchListener uses the
 * same offsets and sizes to keep drags inside the preview and writes positions back. The options
 * menu either retakes the preview or switches the selected stamp between its horizontal and
 * vertical views, both of which exist in the layout.
 */
package com.map.automaticphotostamp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.interfaces.LocationResult;
import com.map.automaticphotostamp.utils.AdUtils;
import com.map.automaticphotostamp.utils.AndroidUtils;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.DateUtil;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.LocationProvider;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.CustomProgressDialog;
import com.map.automaticphotostamp.view.RateThisApp;

import java.io.File;

/**
 * Each text stamp has a horizontal and a vertical view in the layout. The txt*Stamp fields point
 * at whichever one the current orientation selects, and the other one is hidden when the stamp is
 * displayed.
 */
public class StampPositionActivity extends AppCompatActivity implements LocationResult, View.OnClickListener {

    /**
     * Request code for the camera intent, started in openCamera and matched in onActivityResult.
     */
    public static final int CAPTURE_IMAGE = 2;
    AdUtils adUtils;

    /**
     * Content URI handed to the camera as EXTRA_OUTPUT; the result itself is read back through
     * captureImageFile, not through this URI.
     */
    Uri cameraOutputUri;
    /**
     * Set by openCamera before the capture starts and dereferenced by onActivityResult afterwards,
     * so it must be set whenever a CAPTURE_IMAGE result can arrive.
     */
    File captureImageFile;

    ImageView ivAddStamp, ivLogo;
    Toolbar toolbar;
    TextView txtDateStamp, txtSignatureStamp, txtLocationStamp;
    RelativeLayout rootLayout;
    /**
     * Screen offset of the drawn preview bitmap, set by measurePreviewSize. Stored positions get
     * these offsets added when a view is placed and subtracted when a drag is saved. yStart holds
     * minus the status bar height until it is measured.
     */
    float yStart = 0;
    float xStart = 0;
    /**
     * Width and height of the bitmap as drawn; stored positions are checked against these ranges.
     * Both stay 0 until measurePreviewSize has run, so until then any positive stored value would
     * be replaced by its default.
     */
    int previewWidth, previewHeight;
    /**
     * Last measured size of each stamp view, taken in its display method's posted runnable. These
     * sizes convert between the stored bottom edge (and the right edge for vertical stamps) and
     * the view's top-left corner.
     */
    int timeStampHeight = 0;
    int timeStampWidth = 0;
    int signatureStampHeight = 0;
    int signatureStampWidth = 0;
    int locationStampHeight = 0;
    int locationStampWidth = 0;
    /**
     * Offset from the touch point to the view's top-left corner, captured on ACTION_DOWN and
     * applied on each ACTION_MOVE. One pair is shared by every ChoiceTouchListener instance.
     */
    int xDelta, yDelta;
    /**
     * Id of the selected stamp view, or 0 when none is selected. It names the horizontal or
     * vertical view currently shown, and rotation switches it to the other id. The logo never
     * becomes selected.
     */
    private int selectedStamp;

    /**
     * Orientation of each stamp, loaded from preferences in onCreate and flipped by the rotation
     * action. It decides which view is used and how x is stored: the left edge when horizontal,
     * the right edge when vertical.
     */
    private int timeOrientation = Global.TAG_HORIZONTAL_ORIENTATION;
    private int signatureOrientation = Global.TAG_HORIZONTAL_ORIENTATION;
    private int locationOrientation = Global.TAG_HORIZONTAL_ORIENTATION;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_position);
        initToolbar();
        adUtils = new AdUtils(this);
        // The camera app may outlive this screen; the capture file is kept for its result.
        if (savedInstanceState != null)
            captureImageFile = (File) savedInstanceState.getSerializable("captureImageFile");

        // Provisional offset until measurePreviewSize overwrites it with the top of the drawn
        // bitmap.
        yStart = -CommonUtilities.getStatusBarHeight(this);
        rootLayout = findViewById(R.id.rootLayout);

        // The orientation is read before the text view is picked, so the field points at the view
        // the display methods and the selection code will use.
        timeOrientation = PrefsUtils.getInt(getBaseContext(),
                "TimeStampOrientation",
                Global.TAG_HORIZONTAL_ORIENTATION);

        if (timeOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
            txtDateStamp = findViewById(R.id.txtDateStamp);
        } else {
            txtDateStamp = findViewById(R.id.txtVerticalDateStamp);
        }

        signatureOrientation = PrefsUtils.getInt(getBaseContext(),
                "SignatureStampOrientation",
                Global.TAG_HORIZONTAL_ORIENTATION);

        if (signatureOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
            txtSignatureStamp = findViewById(R.id.txtSignatureStamp);
        } else {
            txtSignatureStamp = findViewById(R.id.txtVerticalSignatureStamp);
        }

        locationOrientation = PrefsUtils.getInt(getBaseContext(),
                "LocationStampOrientation",
                Global.TAG_HORIZONTAL_ORIENTATION);

        if (locationOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
            txtLocationStamp = findViewById(R.id.txtLocationStamp);
        } else {
            txtLocationStamp = findViewById(R.id.txtVerticalLocationStamp);
        }

        // AdjustStampType chooses which stamp starts selected. A missing extra (-1) or any
        // unmatched value leaves selectedStamp at 0, so rotation then asks the user to pick a
        // stamp first.
        Intent i = getIntent();
        int position = -1;
        if (i != null) {
            position = i.getIntExtra("AdjustStampType", -1);
        }

        // 0 = date stamp, 1 = signature stamp, 2 = location stamp
        switch (position) {
            case Global.TAG_ADJUST_TIME_STAMP:
                // Both orientation views get the dotted background, so the highlight survives a
                // rotation. selectedStamp takes the id of the view that matches the stored
                // orientation.
                findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                selectedStamp = txtDateStamp.getId();
                break;
            case Global.TAG_ADJUST_SIGNATURE_STAMP:
                findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                selectedStamp = txtSignatureStamp.getId();
                break;
            case Global.TAG_ADJUST_LOCATION_STAMP:
                findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                selectedStamp = txtLocationStamp.getId();
                break;
        }

        adUtils.decreaseCount();
        ivLogo = findViewById(R.id.ivLogo);
        ivAddStamp = findViewById(R.id.ivAddStamp);

        // A preview saved by an earlier capture lets stamps be placed at once. Without one, the
        // user must capture a preview or leave the screen.
        final Bitmap b = PrefsUtils.getBitmap(this, "preview_image");

        if (b == null) {
            DialogFactory.showDialogWithTwoButton(this,
                    "Capture Preview",
                    "Capture a preview image with your current camera resolution setting to adjust stamp position.",
                    "Ok",
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // The request code must match the check in onRequestPermissionsResult.
                            // When the call returns true the camera opens at once; otherwise it
                            // opens from that callback.
                            if (AndroidUtils.requestRuntimePermission(StampPositionActivity.this,
                                    "Allow access to storage to Edit photos.",
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Global.STORAGE_REQUEST_CODE)) openCamera();


                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Cancelling closes the screen, because there is no preview to
                            // position stamps on.
                            finish();
                        }
                    }).setCancelable(false);
        } else {
            // measurePreviewSize must follow setImageBitmap, because the bounds it reads depend on
            // the bitmap now shown.
            ivAddStamp.setImageBitmap(b);
            measurePreviewSize();
        }

        RateThisApp.showRateDialogIfNeeded(this);
    }

    private void openCamera() {
        // The output file is created here and passed to the camera as a FileProvider content URI,
        // so the camera app writes the full image into the file that onActivityResult reads. The
        // authority string must match the FileProvider declared for this package.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureImageFile = CommonUtilities.createFile("preview");

        cameraOutputUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", captureImageFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        // Checked before starting, so a device without a camera app gets a toast and a Crashlytics
        // log instead of an ActivityNotFoundException.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, CAPTURE_IMAGE);
        } else {
            Toast.makeText(this, "No Camera Application found to capture image.", Toast.LENGTH_LONG).show();
            Crashlytics.log("No Camera Application found to capture image.");
        }
    }

    private void measurePreviewSize() {
        // Posted so it runs after layout, when the ImageView has its size and the bitmap's drawn
        // bounds can be computed.
        ivAddStamp.post(new Runnable() {
            @Override
            public void run() {
                ivAddStamp.measure(0, 0);
                // Read as left, top, width and height of the bitmap as drawn inside ivAddStamp, in
                // that index order.
                int[] imageBounds = CommonUtilities.getBitmapPositionInsideImageView(StampPositionActivity.this, ivAddStamp);

                xStart = imageBounds[0];
                yStart = imageBounds[1];
                previewWidth = imageBounds[2];
                previewHeight = imageBounds[3];

                //store the size of the bitmap as drawn inside the image view,
                //stamp positions are relative to this area
                PrefsUtils.putInt(StampPositionActivity.this, "PreviewWidth", previewWidth);
                PrefsUtils.putInt(StampPositionActivity.this, "PreviewHeight", previewHeight);

                // The display methods read xStart, yStart, previewWidth and previewHeight, so they
                // are called only after all four are set.
                displayTimeStamp();
                displaySignatureStamp();
                displayLogo();
                displayLocationStamp();

            }
        });
    }

    public void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.stamp_settings);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navigation waits for the interstitial to close; true is returned at once to mark the up
        // event as handled.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                onBackPressed();
            }
        });

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back; File is Serializable, so it fits in
        // the Bundle.
        outState.putSerializable("captureImageFile", captureImageFile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stamp_position_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, because each request with this code asks for exactly
        // one permission. A denial leaves the screen unchanged and the camera closed.
        if (requestCode == Global.STORAGE_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, including a cancelled capture, falls through to super and leaves the
        // current preview in place.
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {

            final CustomProgressDialog customProgressDialog = new CustomProgressDialog(this);
            customProgressDialog.show();

            // Loads the file the camera wrote, bypassing Glide's disk and memory caches so that a
            // bitmap cached from an earlier load of that path is not returned. The progress dialog
            // stays up while the file is decoded.
            Glide.with(this)
                    .asBitmap()
                    .load(captureImageFile.getAbsolutePath())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // The bitmap is saved in preferences as the new preview for later
                            // visits and shown. It is then re-measured, so every stamp is placed
                            // against the new bitmap's bounds.
                            PrefsUtils.putBitmap(StampPositionActivity.this, "preview_image", bitmap);
                            ivAddStamp.setImageBitmap(bitmap);
                            measurePreviewSize();

                            // The progress dialog is dismissed whether loading succeeds or fails,
                            // so it never stays on screen.
                            if (customProgressDialog != null) customProgressDialog.dismiss();
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            if (customProgressDialog != null) customProgressDialog.dismiss();
                        }
                    });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both menu actions run only after the interstitial closes; item is final so the callback
        // can read its id later. super's result is returned immediately, not the outcome of the
        // action.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {

                switch (item.getItemId()) {

                    case R.id.action_change_preview_image:
                        // Retaking the preview uses the same permission path as the first-visit
                        // prompt.
                        if (AndroidUtils.requestRuntimePermission(StampPositionActivity.this,
                                "Allow access to storage to Edit photos.",
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Global.STORAGE_REQUEST_CODE))
                            openCamera();

                        break;
                    case R.id.action_rotation:
                        // No stamp selected yet (0), or one that is disabled and GONE, cannot be
                        // rotated, so the user is asked to pick a visible one.
                        if (selectedStamp == 0 || findViewById(selectedStamp).getVisibility() == View.GONE) {
                            Toast.makeText(StampPositionActivity.this, R.string.please_select_stamp_type_to_rotate, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A stamp's horizontal and vertical ids share one case, so rotation works
                        // whichever of the two views is selected.
                        switch (selectedStamp) {
                            case R.id.txtDateStamp:
                            case R.id.txtVerticalDateStamp:
                                // The saved X and Y are cleared before the flip because x means
                                // the left edge when horizontal and the right edge when vertical.
                                // The display method then recomputes and stores defaults for the
                                // new orientation.
                                PrefsUtils.removeKey(getBaseContext(), "TimeStampXPosition");
                                PrefsUtils.removeKey(getBaseContext(), "TimeStampYPosition");

                                // The new orientation is persisted, and selectedStamp moves to the
                                // other view's id, so the highlight and the next rotation follow
                                // the view now shown.
                                if (timeOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                                    PrefsUtils.putInt(getBaseContext(), "TimeStampOrientation", Global.TAG_VERTICAL_ORIENTATION);
                                    timeOrientation = Global.TAG_VERTICAL_ORIENTATION;
                                    selectedStamp = R.id.txtVerticalDateStamp;
                                } else {
                                    PrefsUtils.putInt(getBaseContext(), "TimeStampOrientation", Global.TAG_HORIZONTAL_ORIENTATION);
                                    timeOrientation = Global.TAG_HORIZONTAL_ORIENTATION;
                                    selectedStamp = R.id.txtDateStamp;
                                }

                                // Hides the old view, shows the new one and places it at the
                                // default position, because the saved keys were removed.
                                displayTimeStamp();
                                break;

                            case R.id.txtSignatureStamp:
                            case R.id.txtVerticalSignatureStamp:
                                // Same flip for the signature stamp, using its own position and
                                // orientation keys.
                                PrefsUtils.removeKey(getBaseContext(), "SignatureStampXPosition");
                                PrefsUtils.removeKey(getBaseContext(), "SignatureTimeStampYPosition");

                                if (signatureOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                                    PrefsUtils.putInt(getBaseContext(), "SignatureStampOrientation", Global.TAG_VERTICAL_ORIENTATION);
                                    signatureOrientation = Global.TAG_VERTICAL_ORIENTATION;
                                    selectedStamp = R.id.txtVerticalSignatureStamp;
                                } else {
                                    PrefsUtils.putInt(getBaseContext(), "SignatureStampOrientation", Global.TAG_HORIZONTAL_ORIENTATION);
                                    signatureOrientation = Global.TAG_HORIZONTAL_ORIENTATION;
                                    selectedStamp = R.id.txtSignatureStamp;
                                }

                                displaySignatureStamp();
                                break;

                            case R.id.txtLocationStamp:
                            case R.id.txtVerticalLocationStamp:
                                // Same flip for the location stamp, using its own position and
                                // orientation keys.
                                PrefsUtils.removeKey(getBaseContext(), "LocationStampXPosition");
                                PrefsUtils.removeKey(getBaseContext(), "LocationTimeStampYPosition");

                                if (locationOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                                    PrefsUtils.putInt(getBaseContext(), "LocationStampOrientation", Global.TAG_VERTICAL_ORIENTATION);
                                    locationOrientation = Global.TAG_VERTICAL_ORIENTATION;
                                    selectedStamp = R.id.txtVerticalLocationStamp;
                                } else {
                                    PrefsUtils.putInt(getBaseContext(), "LocationStampOrientation", Global.TAG_HORIZONTAL_ORIENTATION);
                                    locationOrientation = Global.TAG_HORIZONTAL_ORIENTATION;
                                    selectedStamp = R.id.txtLocationStamp;
                                }

                                displayLocationStamp();
                                break;
                        }

                        break;
                }
            }
        });

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the date stamp according to preferences and places it. When the stamp is
     * enabled, the method points txtDateStamp at the view for the current orientation and hides
     * the other view. It applies font, size, text and color, then positions the view in a posted
     * runnable once it can be measured.
     */
    private void displayTimeStamp() {
        boolean isStampEnabled = PrefsUtils.getBoolean(this, "TimeStampEnabled", false);

        if (isStampEnabled) {
            if (timeOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                //initialize horizontal stamp text view using id and hides vertical stamp
                txtDateStamp = findViewById(R.id.txtDateStamp);
                findViewById(R.id.txtVerticalDateStamp).setVisibility(View.GONE);
            } else {
                //initialize vertical stamp text view using id and hide horizontal stamp
                txtDateStamp = findViewById(R.id.txtVerticalDateStamp);
                findViewById(R.id.txtDateStamp).setVisibility(View.GONE);
            }

            // A new listener replaces any earlier one; listeners keep their drag state in the
            // activity's fields, so any instance behaves the same.
            txtDateStamp.setOnTouchListener(new ChoiceTouchListener());

            String fontFormat = PrefsUtils.getString(getBaseContext(), "TimeFontFormat", "OpenSans-Regular.ttf");
            CommonUtilities.setTypeFace(getBaseContext(), fontFormat, txtDateStamp);

            txtDateStamp.setTextSize(PrefsUtils.getInt(this, "TimeFontSize", Global.DEFAULT_FONT_SIZE));
            // The text comes from DateUtil.format applied to the stored pattern, with a default
            // pattern when none is saved.
            txtDateStamp.setText(DateUtil.format(PrefsUtils.getString(this, "TimeFormat", "MMM dd,yyyy hh:mm:ss a")));
            txtDateStamp.post(new Runnable() {
                @Override
                public void run() {
                    // measure(0, 0) uses unspecified measure specs, giving the text's natural size
                    // rather than a size limited by the layout.
                    txtDateStamp.measure(0, 0);
                    timeStampHeight = txtDateStamp.getMeasuredHeight();
                    timeStampWidth = txtDateStamp.getMeasuredWidth();

                    // The default places the stamp near the right edge, 30 px from it. For
                    // example, with previewWidth 1000 and a horizontal width of 200, x is
                    // 1000 - 30 - 200 = 770. Positions are in preview coordinates, as drawText
                    // reads them; xStart is added only to place the view on screen.
                    int xInitialPosition = previewWidth - 30;

                    // Only the horizontal default subtracts the width. A vertical stamp's x is its
                    // right edge, so its default stays at previewWidth - 30.
                    if (timeOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                        xInitialPosition = xInitialPosition - timeStampWidth;
                    }

                    // y is the stamp's bottom edge, 20 px above the bottom of the preview.
                    int yInitialPosition = (previewHeight - 20);

                    int y = PrefsUtils.getInt(getBaseContext(), "TimeStampYPosition", yInitialPosition);
                    int x = PrefsUtils.getInt(getBaseContext(), "TimeStampXPosition", xInitialPosition);

                    // A saved value outside 0..previewWidth or 0..previewHeight is replaced by the
                    // default. With previewWidth 1000, a saved x of 1200 becomes the horizontal
                    // default of 770 from the example above.
                    if (x < 0 || x > previewWidth)
                        x = xInitialPosition;
                    if (y < 0 || y > previewHeight)
                        y = yInitialPosition;

                    // Written back, so preferences hold the checked or default value from now on,
                    // even if the user never drags the stamp.
                    PrefsUtils.putInt(getBaseContext(), "TimeStampXPosition", x);
                    PrefsUtils.putInt(getBaseContext(), "TimeStampYPosition", y);

                    // Converts the stored bottom edge to the view's top on screen. With y 780,
                    // height 50 and yStart 100, the view's top is 830.
                    y = (int) (y - timeStampHeight + yStart);

                    // A vertical stamp's stored x is its right edge, so the width is subtracted to
                    // get the left edge. An x of 970 and a width of 60 give a left edge of 910
                    // before xStart is added.
                    if (timeOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                        x = x - timeStampWidth;
                    }

                    txtDateStamp.setY(y);
                    txtDateStamp.setX(x + xStart);
                }
            });

            txtDateStamp.setTextColor(PrefsUtils.getInt(this, "TimeStampColor", Color.parseColor("#FADC4F")));
            txtDateStamp.setVisibility(View.VISIBLE);
        } else txtDateStamp.setVisibility(View.GONE);
    }

    /**
     * Same steps as displayTimeStamp, but for the signature text and with different defaults.
     * Color and visibility are set inside the posted runnable, so the view appears only once it
     * has been positioned.
     */
    private void displaySignatureStamp() {
        boolean isSignatureEnable = PrefsUtils.getBoolean(this, "SignatureStampEnabled", false);
        if (isSignatureEnable) {

            if (signatureOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                txtSignatureStamp = findViewById(R.id.txtSignatureStamp);
                findViewById(R.id.txtVerticalSignatureStamp).setVisibility(View.GONE);
            } else {
                txtSignatureStamp = findViewById(R.id.txtVerticalSignatureStamp);
                findViewById(R.id.txtSignatureStamp).setVisibility(View.GONE);
            }

            txtSignatureStamp.setOnTouchListener(new ChoiceTouchListener());

            String fontFormat = PrefsUtils.getString(getBaseContext(), "SignatureFontFormat", "OpenSans-Regular.ttf");
            CommonUtilities.setTypeFace(getBaseContext(), fontFormat, txtSignatureStamp);

            txtSignatureStamp.setTextSize(PrefsUtils.getInt(this, "SignatureFontSize", Global.DEFAULT_FONT_SIZE));
            txtSignatureStamp.setText(PrefsUtils.getString(this, "SignatureStampText", "Signature"));
            txtSignatureStamp.post(new Runnable() {
                @Override
                public void run() {
                    txtSignatureStamp.measure(0, 0);
                    signatureStampHeight = txtSignatureStamp.getMeasuredHeight();
                    signatureStampWidth = txtSignatureStamp.getMeasuredWidth();

                    // Defaults start 25 px from the right. A horizontal stamp's bottom edge moves
                    // up by a further height plus 40 px; a vertical stamp's right edge moves left
                    // by its width plus 40 px. With a 1000 x 800 preview and a 200 x 50 horizontal
                    // view, x is 1000 - 25 - 200 = 775 and y is 800 - 20 - 50 - 40 = 690.
                    int xInitialPosition = previewWidth - 25;

                    int yInitialPosition = (previewHeight - 20);

                    if (signatureOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                        xInitialPosition = xInitialPosition - signatureStampWidth;
                        yInitialPosition = yInitialPosition - signatureStampHeight - 40;
                    } else {
                        xInitialPosition = xInitialPosition - signatureStampWidth - 40;
                    }

                    int x = PrefsUtils.getInt(getBaseContext(), "SignatureStampXPosition", xInitialPosition);
                    int y = PrefsUtils.getInt(getBaseContext(), "SignatureTimeStampYPosition", yInitialPosition);

                    if (x < 0 || x > previewWidth)
                        x = xInitialPosition;
                    if (y < 0 || y > previewHeight)
                        y = yInitialPosition;

                    PrefsUtils.putInt(getBaseContext(), "SignatureStampXPosition", x);
                    PrefsUtils.putInt(getBaseContext(), "SignatureTimeStampYPosition", y);

                    // Same conversion as for the date stamp: the stored bottom edge becomes the
                    // screen top, and for vertical stamps the stored right edge becomes the left
                    // edge.
                    y = (int) (y - signatureStampHeight + yStart);
                    if (signatureOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                        x = x - signatureStampWidth;
                    }

                    txtSignatureStamp.setY(y);
                    txtSignatureStamp.setX(x + xStart);

                    txtSignatureStamp.setTextColor(PrefsUtils.getInt(getBaseContext(), "SignatureStampColor", Color.parseColor("#FADC4F")));
                    txtSignatureStamp.setVisibility(View.VISIBLE);
                }
            });
        } else txtSignatureStamp.setVisibility(View.GONE);
    }

    /**
     * Shows the stored logo bitmap when the logo option is on, and places it. Unlike the text
     * stamps, the logo's stored y is its top edge, so only yStart is added when it is placed.
     */
    private void displayLogo() {

        boolean addLogoEnable = PrefsUtils.getBoolean(this, "tag_add_logo", false);
        if (addLogoEnable) {
            ivLogo.setOnTouchListener(new ChoiceTouchListener());
            Bitmap b = PrefsUtils.getBitmap(this, "tag_logo");
            ivLogo.setImageBitmap(b);
            ivLogo.post(new Runnable() {
                @Override
                public void run() {
                    ivLogo.measure(0, 0);

                    // The logo default is at the bottom left, 30 px in from the preview's left
                    // edge, with its top edge set so its bottom is 25 px above the preview bottom.
                    int xInitialPosition = 30;
                    int yInitialPosition = (previewHeight - ivLogo.getMeasuredHeight()) - 25;


                    int x = PrefsUtils.getInt(getBaseContext(), "LogoXPosition", xInitialPosition);
                    int y = PrefsUtils.getInt(getBaseContext(), "LogoYPosition", yInitialPosition);

                    // Same range check and write-back as the text stamps, using the logo's own
                    // keys.
                    if (x < 0 || x > previewWidth)
                        x = xInitialPosition;
                    if (y < 0 || y > previewHeight)
                        y = yInitialPosition;

                    PrefsUtils.putInt(getBaseContext(), "LogoXPosition", x);
                    PrefsUtils.putInt(getBaseContext(), "LogoYPosition", y);

                    // No height is subtracted here. This matches the touch handler, which removes
                    // the height again for the logo before saving.
                    y = (int) (y + yStart);

                    ivLogo.setY(y);
                    ivLogo.setX(x + xStart);
                    ivLogo.setVisibility(View.VISIBLE);
                }
            });
        } else ivLogo.setVisibility(View.GONE);

    }

    /**
     * Shows the location stamp with the last saved address, optionally refreshes it from the
     * device location, and places the view. The refresh is asynchronous: LocationProvider calls
     * back with a location, an AsyncTask turns it into an address off the main thread, and
     * onPostExecute saves and shows that address.
     */
    private void displayLocationStamp() {
        boolean locationStampEnabled = PrefsUtils.getBoolean(this, "LocationStampEnabled", false);

        if (locationStampEnabled) {

            if (locationOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                txtLocationStamp = findViewById(R.id.txtLocationStamp);
                findViewById(R.id.txtVerticalLocationStamp).setVisibility(View.GONE);
            } else {
                txtLocationStamp = findViewById(R.id.txtVerticalLocationStamp);
                findViewById(R.id.txtLocationStamp).setVisibility(View.GONE);
            }

            txtLocationStamp.setOnTouchListener(new ChoiceTouchListener());

            String fontFormat = PrefsUtils.getString(getBaseContext(), "LocationFontFormat", "OpenSans-Regular.ttf");
            CommonUtilities.setTypeFace(getBaseContext(), fontFormat, txtLocationStamp);

            // The saved address is shown at once, so the stamp has text, and therefore a size,
            // before any refresh finishes.
            txtLocationStamp.setText(PrefsUtils.getString(this, "CurrentLocation", ""));
            txtLocationStamp.setTextSize(PrefsUtils.getInt(this, "LocationFontSize", Global.DEFAULT_FONT_SIZE));

            // CurrentLocationSelected defaults to true. When it is false, the CustomLocation text
            // is shown and no location is requested.
            if (PrefsUtils.getBoolean(this, "CurrentLocationSelected", true)) {
                LocationResult locationResult = new LocationResult() {
                    @Override
                    public void gotLocation(final Location location) {
                        // When the location is null, the saved address is shown again and no
                        // lookup runs.
                        if (location != null) {
                            new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... params) {
                                    // Without a network the task returns null, which onPostExecute
                                    // reports with a toast. The address parts included follow the
                                    // Area, City, State and Country flags; only City defaults to
                                    // on.
                                    if (CommonUtilities.isNetworkAvailable(getBaseContext())) {
                                        boolean areaEnable = PrefsUtils.getBoolean(getBaseContext(), "AreaSelected", false);
                                        boolean cityEnable = PrefsUtils.getBoolean(getBaseContext(), "CitySelected", true);
                                        boolean stateEnable = PrefsUtils.getBoolean(getBaseContext(), "StateSelected", false);
                                        boolean countryEnable = PrefsUtils.getBoolean(getBaseContext(), "CountrySelected", false);

                                        return CommonUtilities.getAddressFromLocation(getBaseContext(), location.getLatitude(), location.getLongitude(), areaEnable, cityEnable, stateEnable, countryEnable);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String address) {
                                    super.onPostExecute(address);

                                    // The new address replaces the saved one, so later visits
                                    // start from it. This setText does not rerun the positioning
                                    // runnable below, which measured whatever text was present
                                    // when it ran.
                                    if (address != null) {
                                        PrefsUtils.putString(StampPositionActivity.this, "CurrentLocation", address);
                                        txtLocationStamp.setText(address);
                                    } else
                                        Toast.makeText(getBaseContext(), "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();
                                }
                            }.execute();
                        } else {
                            txtLocationStamp.setText(PrefsUtils.getString(StampPositionActivity.this, "CurrentLocation", ""));
                        }
                    }
                };

                LocationProvider locationProvider = new LocationProvider(this, locationResult);
                locationProvider.getCurrentLocation();

            } else {
                txtLocationStamp.setText(PrefsUtils.getString(this, "CustomLocation", ""));
            }

            txtLocationStamp.post(new Runnable() {
                @Override
                public void run() {
                    txtLocationStamp.measure(0, 0);
                    locationStampHeight = txtLocationStamp.getMeasuredHeight();
                    locationStampWidth = txtLocationStamp.getMeasuredWidth();

                    // Defaults sit 25 px from the right and 20 px from the bottom, and a
                    // horizontal stamp moves up by its height. With a 1000 x 800 preview and a 300
                    // x 40 horizontal view, x is 675 and y is 740; a vertical view keeps y at 780.
                    int xInitialPosition = previewWidth - 25;

                    int yInitialPosition = (previewHeight - 20);

                    if (locationOrientation == Global.TAG_HORIZONTAL_ORIENTATION) {
                        xInitialPosition = xInitialPosition - locationStampWidth;
                        yInitialPosition = yInitialPosition - locationStampHeight;
                    } else {
                        xInitialPosition = xInitialPosition - locationStampWidth;
                    }

                    int x = PrefsUtils.getInt(getBaseContext(), "LocationStampXPosition", xInitialPosition);
                    int y = PrefsUtils.getInt(getBaseContext(), "LocationTimeStampYPosition", yInitialPosition);

                    if (x < 0 || x > previewWidth)
                        x = xInitialPosition;
                    if (y < 0 || y > previewHeight)
                        y = yInitialPosition;

                    PrefsUtils.putInt(getBaseContext(), "LocationStampXPosition", x);
                    PrefsUtils.putInt(getBaseContext(), "LocationTimeStampYPosition", y);

                    y = (int) (y - locationStampHeight + yStart);

                    // For horizontal views, the stamp is pulled back inside the right edge on
                    // screen only; the value saved above is unchanged. With previewWidth 1000, x
                    // 900 and width 300, diff is 200 and the view's left edge becomes 700.
                    if (locationOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                        x = x - locationStampWidth;
                    } else if ((x + locationStampWidth) > previewWidth) {
                        //stamp runs past the preview width,
                        //shift its starting x position left to keep it inside
                        int diff = (x + locationStampWidth - previewWidth);
                        x = x - diff;
                    }

                    txtLocationStamp.setY(y);
                    txtLocationStamp.setX(x + xStart);

                    txtLocationStamp.setTextColor(PrefsUtils.getInt(getBaseContext(), "LocationStampColor", Color.parseColor("#FADC4F")));
                    txtLocationStamp.setVisibility(View.VISIBLE);
                }
            });

        } else txtLocationStamp.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // AdUtils is told about each lifecycle step of this activity: pause here, then resume,
        // stop and destroy below.
        adUtils.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adUtils.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adUtils.onStop();
    }

    @Override
    protected void onDestroy() {
        adUtils.onDestroy();
        super.onDestroy();
    }

    @Override
    public void gotLocation(Location l) {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Drags a stamp or the logo within the preview and saves the new position on every move.
     * ACTION_DOWN selects and highlights text stamps and records the touch offset. ACTION_MOVE
     * clamps the view inside the bitmap's on-screen rectangle, moves it, and converts the result
     * back to stored coordinates. Returning true for every event keeps the rest of the gesture
     * coming to this view.
     */
    private final class ChoiceTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Raw coordinates are screen-based, so they stay stable while the view moves under the
            // finger.
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The logo can be dragged but is never selected, so rotation cannot target it.
                    if (view.getId() != R.id.ivLogo) {
                        selectedStamp = view.getId();
                        switch (selectedStamp) {
                            case R.id.txtDateStamp:
                            case R.id.txtVerticalDateStamp:
                                findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                                // The other two stamps lose their highlight through the fields,
                                // which point at their currently chosen views.
                                txtSignatureStamp.setBackgroundResource(0);
                                txtLocationStamp.setBackgroundResource(0);
                                break;
                            case R.id.txtSignatureStamp:
                            case R.id.txtVerticalSignatureStamp:
                                findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                                txtDateStamp.setBackgroundResource(0);
                                txtLocationStamp.setBackgroundResource(0);
                                break;
                            case R.id.txtLocationStamp:
                            case R.id.txtVerticalLocationStamp:
                                findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                                txtSignatureStamp.setBackgroundResource(0);
                                txtDateStamp.setBackgroundResource(0);
                                break;
                        }
                        view.setBackgroundResource(R.drawable.dotted_bg);
                    }

                    // The offset keeps the view from jumping to the finger. A view at x 300
                    // touched at raw x 350 gives xDelta -50, and a move to raw x 420 places it at
                    // 370.
                    xDelta = (int) (view.getX() - event.getRawX());
                    yDelta = (int) (view.getY() - event.getRawY());

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = X + xDelta;
                    int y = Y + yDelta;

                    // Measured so the clamp uses the view's natural size.
                    view.measure(0, 0);

                    // Clamps to the bitmap's screen rectangle. With xStart 0, previewWidth 1000
                    // and width 200, a target x of 900 becomes 800, so the right edge stays at
                    // 1000.
                    if (x < xStart) {
                        x = (int) xStart;
                    } else if ((x + view.getMeasuredWidth()) > (xStart + previewWidth)) {
                        //keep the stamp inside the preview bounds
                        x = (int) (xStart + previewWidth - view.getMeasuredWidth());
                    }

                    if (y < yStart) {
                        y = (int) yStart;
                    } else if ((y + view.getMeasuredHeight()) > (yStart + previewHeight)) {
                        //keep the stamp inside the preview bounds
                        y = (int) (yStart + previewHeight - view.getMeasuredHeight());
                    }

                    // A zero-length animation moves the view immediately.
                    view.animate().x(x).y(y).setDuration(0).start();

                    //stored positions are relative to the preview bitmap, not the whole image view,
                    //so remove start x and y in case the preview is centered inside the image view
                    y = (int) (y - yStart);
                    x = (int) (x - xStart);

                    //image save position is start from bottom corner.
                    //add view height to adjust according to image save point position
                    y = y + view.getMeasuredHeight();

                    // Worked example: a screen top of 600, yStart 100 and height 50 give a stored
                    // y of 550, the bottom edge the display methods expect; placing it again gives
                    // 550 - 50 + 100 = 600.
                    switch (view.getId()) {
                        case R.id.txtDateStamp:
                        case R.id.txtVerticalDateStamp:

                            // Vertical stamps store their right edge, the inverse of the width
                            // subtracted in displayTimeStamp.
                            if (timeOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                                x = x + view.getMeasuredWidth();
                            }

                            PrefsUtils.putInt(getBaseContext(), "TimeStampXPosition", x);
                            PrefsUtils.putInt(getBaseContext(), "TimeStampYPosition", y);
                            break;
                        case R.id.txtVerticalSignatureStamp:
                        case R.id.txtSignatureStamp:

                            if (signatureOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                                x = x + view.getMeasuredWidth();
                            }

                            PrefsUtils.putInt(getBaseContext(), "SignatureStampXPosition", x);
                            PrefsUtils.putInt(getBaseContext(), "SignatureTimeStampYPosition", y);
                            break;
                        case R.id.txtVerticalLocationStamp:
                        case R.id.txtLocationStamp:

                            if (locationOrientation == Global.TAG_VERTICAL_ORIENTATION) {
                                x = x + view.getMeasuredWidth();
                            }
                            PrefsUtils.putInt(getBaseContext(), "LocationStampXPosition", x);
                            PrefsUtils.putInt(getBaseContext(), "LocationTimeStampYPosition", y);
                            break;
                        case R.id.ivLogo:
                            // The logo stores its top edge, so the height added above is taken
                            // away again.
                            y = y - view.getMeasuredHeight();

                            PrefsUtils.putInt(getBaseContext(), "LogoXPosition", x);
                            PrefsUtils.putInt(getBaseContext(), "LogoYPosition", y);
                            break;
                    }
                    break;
            }
            rootLayout.invalidate();
            return true;
        }
    }

}
