package com.map.automaticphotostamp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.pojo.ImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommonUtilities {

    /**
     * The file path (_data column) of the image the media-store uri names, or null when the query
     * finds nothing.
     */
    public static ImageData getImageData(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            return new ImageData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        }
    }

    /**
     * Draws every enabled stamp and the logo onto the photo at path and writes it back there as
     * JPEG. Places and sizes are those of the StampPositionActivity preview (PreviewWidth x
     * PreviewHeight, or the photo's own size when none is stored), so the canvas is scaled from
     * the preview to the photo.
     */
    public static boolean drawText(Context context, String path) {
        boolean time = PrefsUtils.getBoolean(context, Global.TAG_TIME_STAMP_ENABLED, false);
        boolean signature = PrefsUtils.getBoolean(context, Global.TAG_SIGNATURE_STAMP_ENABLED, false);
        boolean location = PrefsUtils.getBoolean(context, Global.TAG_LOCATION_STAMP_ENABLED, false);
        Bitmap logo = PrefsUtils.getBoolean(context, Global.TAG_ADD_LOGO, false) ? PrefsUtils.getBitmap(context, Global.TAG_LOGO) : null;
        if (!time && !signature && !location && logo == null) return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo == null) return false;
        // Turned upright by its EXIF orientation, as the preview (Glide) shows it, since the JPEG
        // is written back without EXIF.
        int degrees = getRotationDegrees(path);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }
        int previewWidth = PrefsUtils.getInt(context, Global.TAG_PREVIEW_WIDTH, 0);
        int previewHeight = PrefsUtils.getInt(context, Global.TAG_PREVIEW_HEIGHT, 0);
        if (previewWidth <= 0 || previewHeight <= 0) {
            previewWidth = photo.getWidth();
            previewHeight = photo.getHeight();
        }
        Canvas canvas = new Canvas(photo);
        canvas.scale((float) photo.getWidth() / previewWidth, (float) photo.getHeight() / previewHeight);

        if (time)
            drawStamp(context, canvas, previewWidth, previewHeight, Global.TAG_ADJUST_TIME_STAMP,
                    DateUtil.format(PrefsUtils.getString(context, Global.TAG_TIME_FORMAT, "MMM dd,yyyy hh:mm:ss a")), Global.tpTimeStamp,
                    Global.TAG_TIME_STAMP_X_POSITION, Global.TAG_TIME_STAMP_Y_POSITION, Global.TAG_TIME_STAMP_ORIENTATION,
                    Global.TAG_TIME_FONT_SIZE, Global.TAG_TIME_FONT_FORMAT, Global.TAG_TIME_STAMP_COLOR);
        if (signature)
            drawStamp(context, canvas, previewWidth, previewHeight, Global.TAG_ADJUST_SIGNATURE_STAMP,
                    PrefsUtils.getString(context, Global.TAG_SIGNATURE_STAMP_TEXT, "Signature"), Global.tpSignatureStamp,
                    Global.TAG_SIGNATURE_STAMP_X_POSITION, Global.TAG_SIGNATURE_STAMP_Y_POSITION, Global.TAG_SIGNATURE_STAMP_ORIENTATION,
                    Global.TAG_SIGNATURE_FONT_SIZE, Global.TAG_SIGNATURE_FONT_FORMAT, Global.TAG_SIGNATURE_STAMP_COLOR);
        if (location)
            drawStamp(context, canvas, previewWidth, previewHeight, Global.TAG_ADJUST_LOCATION_STAMP,
                    PrefsUtils.getString(context, PrefsUtils.getBoolean(context, Global.TAG_CURRENT_LOCATION_SELECTED, true)
                            ? Global.TAG_CURRENT_LOCATION : Global.TAG_CUSTOM_LOCATION, ""), Global.tpLocationStamp,
                    Global.TAG_LOCATION_STAMP_X_POSITION, Global.TAG_LOCATION_STAMP_Y_POSITION, Global.TAG_LOCATION_STAMP_ORIENTATION,
                    Global.TAG_LOCATION_FONT_SIZE, Global.TAG_LOCATION_FONT_FORMAT, Global.TAG_LOCATION_STAMP_COLOR);
        // The logo is placed by its top-left corner and drawn at its own pixel size in the preview.
        if (logo != null)
            canvas.drawBitmap(logo, getStoredPosition(context, Global.TAG_LOGO_X_POSITION, 30, previewWidth),
                    getStoredPosition(context, Global.TAG_LOGO_Y_POSITION, previewHeight - logo.getHeight() - 25, previewHeight), null);

        try (FileOutputStream out = new FileOutputStream(path)) {
            return photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Draws one text stamp in preview coordinates, sized as the preview's TextView (font size in
     * sp); x is its left edge (right edge when vertical) and y its bottom edge. keys: x position,
     * y position, orientation, font size, font format, colour.
     */
    private static void drawStamp(Context context, Canvas canvas, int previewWidth, int previewHeight, int type,
                                  String text, Typeface downloaded, String... keys) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(PrefsUtils.getInt(context, keys[5], Color.parseColor("#FADC4F")));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                PrefsUtils.getInt(context, keys[3], Global.DEFAULT_FONT_SIZE), context.getResources().getDisplayMetrics()));
        // A family not downloaded yet is fetched from the fonts provider; one the provider can't
        // give falls back to the default asset font.
        String font = PrefsUtils.getString(context, keys[4], Global.DEFAULT_FONT_FORMAT);
        if (!font.endsWith(".ttf") && downloaded == null) {
            downloaded = fetchTypeface(context, font);
            if (downloaded == null) font = Global.DEFAULT_FONT_FORMAT;
        }
        paint.setTypeface(font.endsWith(".ttf") ? Typeface.createFromAsset(context.getAssets(), font) : downloaded);

        boolean vertical = PrefsUtils.getInt(context, keys[2], Global.TAG_HORIZONTAL_ORIENTATION) == Global.TAG_VERTICAL_ORIENTATION;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int length = (int) Math.ceil(paint.measureText(text));
        int thickness = (int) Math.ceil(metrics.bottom - metrics.top);
        int width = vertical ? thickness : length;
        int height = vertical ? length : thickness;

        // The default place of StampPositionActivity's display methods, with xStart = 0.
        int x;
        int y = previewHeight - 20;
        if (type == Global.TAG_ADJUST_TIME_STAMP) {
            x = previewWidth - 30 - (vertical ? 0 : width);
        } else {
            x = previewWidth - 25 - width;
            if (type == Global.TAG_ADJUST_SIGNATURE_STAMP) {
                if (vertical) x -= 40;
                else y -= 40;
            }
            if (!vertical) y -= height;
        }

        x = getStoredPosition(context, keys[0], x, previewWidth);
        // As the preview shows it, a horizontal location that has grown past the right edge (its
        // address came after its place was stored) is moved left to end at that edge.
        if (type == Global.TAG_ADJUST_LOCATION_STAMP && !vertical && x + width > previewWidth)
            x = previewWidth - width;

        canvas.save();
        canvas.translate(x, getStoredPosition(context, keys[1], y, previewHeight));
        // Vertical text reads upwards: turned a quarter anticlockwise about its bottom-right corner.
        if (vertical) canvas.rotate(-90);
        canvas.drawText(text, 0, -metrics.bottom, paint);
        canvas.restore();
    }

    /**
     * The clockwise turn that the photo's EXIF orientation asks for, 0 where it asks none.
     */
    private static int getRotationDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The family from the Google Fonts provider, fetched on the calling thread (never the UI
     * one), or null when the provider can't give it.
     */
    private static Typeface fetchTypeface(Context context, String familyName) {
        try {
            FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, getFontRequest(familyName));
            return result.getStatusCode() == FontsContractCompat.FontFamilyResult.STATUS_OK
                    ? FontsContractCompat.buildTypeface(context, null, result.getFonts()) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A stored position, or the default where none is stored or it lies outside 0..max, as
     * StampPositionActivity treats it.
     */
    private static int getStoredPosition(Context context, String key, int defaultValue, int max) {
        int value = PrefsUtils.getInt(context, key, defaultValue);
        return value < 0 || value > max ? defaultValue : value;
    }

    /**
     * A name ending in .ttf is an asset font; any other is a Google Fonts family, set on the view
     * once downloaded (the callback comes on the calling, UI, thread).
     */
    public static void setTypeFace(Context context, String font, final TextView textView) {
        if (font.endsWith(".ttf")) {
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
            return;
        }
        requestDownload(context, font, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                textView.setTypeface(typeface);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Asks the Google Fonts provider for the family; the fetch runs on handler, the callback on
     * the calling thread.
     */
    public static void requestDownload(Context context, String familyName, FontsContractCompat.FontRequestCallback callback, Handler handler) {
        FontsContractCompat.requestFont(context, getFontRequest(familyName), callback, handler);
    }

    private static FontRequest getFontRequest(String familyName) {
        return new FontRequest("com.google.android.gms.fonts", "com.google.android.gms",
                familyName, R.array.com_google_android_gms_fonts_certs);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The switched-on parts of the point's address joined with ", ", or null when the geocoder
     * finds nothing or fails.
     */
    public static String getAddressFromLocation(Context context, double latitude, double longitude,
                                                boolean area, boolean city, boolean state, boolean country) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            Address address = addresses.get(0);
            List<String> parts = new ArrayList<>();
            for (String part : new String[]{area ? address.getSubLocality() : null, city ? address.getLocality() : null,
                    state ? address.getAdminArea() : null, country ? address.getCountryName() : null}) {
                if (!TextUtils.isEmpty(part)) parts.add(part);
            }
            return TextUtils.join(", ", parts);
        } catch (IOException e) {
            return null;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A new file name_yyyyMMdd_HHmmss.jpg in Global.DIRECTORY (made if missing); the file itself
     * is left for the camera to write.
     */
    public static File createFile(String name) {
        Global.DIRECTORY.mkdirs();
        return new File(Global.DIRECTORY, name + "_" + DateUtil.format("yyyyMMdd_HHmmss") + ".jpg");
    }

    /**
     * {left, top, width, height} of the bitmap as the ImageView draws it, zeros without a drawable.
     */
    public static int[] getBitmapPositionInsideImageView(Context context, ImageView imageView) {
        int[] position = new int[4];
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return position;
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        position[0] = (int) values[Matrix.MTRANS_X];
        position[1] = (int) values[Matrix.MTRANS_Y];
        position[2] = Math.round(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        position[3] = Math.round(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        return position;
    }
}
