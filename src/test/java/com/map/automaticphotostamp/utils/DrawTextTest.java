/*
 * Checks CommonUtilities.drawText under native graphics: with stamps enabled in preferences it
 * must return true and redraw the photo, otherwise return false and leave the bytes alone. Each
 * test writes a blank 400×300 JPEG, sets the preview size that positions refer to, stamps it, then
 * decodes the result and searches its pixels by colour. Expected boxes are computed in preview
 * units from size, which measures text as the preview shows it. assertDrawnIn doubles those boxes,
 * so the preview must be half the photo's size in each direction, as both tests that use it set
 * it.
 */
package com.map.automaticphotostamp.utils;

import static com.map.automaticphotostamp.utils.Global.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.media.ExifInterface;

import com.map.automaticphotostamp.activities.AddFontFormatTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

/** drawText: what it stamps, where and in what colour, and when it leaves the photo alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTextTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File photo() throws Exception {
        // The name is fixed, so each call overwrites the same file.
        File file = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void nothingEnabledOrUnreadablePhotoIsLeftAlone() throws Exception {
        File file = photo();
        byte[] before = Files.readAllBytes(file.toPath());
        // With no stamp enabled, drawText returns false and writes nothing.
        assertFalse(CommonUtilities.drawText(context, file.getPath()));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        PrefsUtils.putBoolean(context, TAG_SIGNATURE_STAMP_ENABLED, true);
        // A missing file and a file that does not decode as an image both give false.
        assertFalse(CommonUtilities.drawText(context, file.getPath() + ".missing"));
        Files.write(file.toPath(), "not a photo".getBytes());
        assertFalse(CommonUtilities.drawText(context, file.getPath()));
    }

    /** {width, height} of text as the preview's TextView shows it. */
    private float[] size(String text, int sp) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_FORMAT));
        // sp times scaledDensity gives pixels. The height is bottom minus top of the font metrics,
        // the full line including descent, and the width is measureText of the string.
        paint.setTextSize(sp * context.getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics m = paint.getFontMetrics();
        return new float[]{paint.measureText(text), m.bottom - m.top};
    }

    /**
     * Pixels of the colour lie in the box (preview coordinates; the photo is twice the preview),
     * none elsewhere, and fill its length or height.
     */
    private static void assertDrawnIn(Bitmap photo, int color, float left, float top, float right, float bottom) {
        // 999 exceeds every dimension of the photos here, so any match replaces it.
        int out = 0, minX = 999, maxX = -1, minY = 999, maxY = -1;
        for (int x = 0; x < photo.getWidth(); x++) {
            for (int y = 0; y < photo.getHeight(); y++) {
                int p = photo.getPixel(x, y);
                // A pixel matches when its summed RGB distance is at most 90, which absorbs JPEG
                // noise: against red (255,0,0), a pixel (230,20,10) scores 55 and matches.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) > 90) continue;
                // The box is doubled into photo pixels with 4 px of slack on each side; a matching
                // pixel outside it counts as out.
                if (x < 2 * left - 4 || x > 2 * right + 4 || y < 2 * top - 4 || y > 2 * bottom + 4) out++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        assertEquals(0, out);
        // The matches must span the doubled box's width or height, less 12 px: a box 30 wide needs
        // a spread of more than 48 px across.
        assertTrue(maxX - minX > 2 * (right - left) - 12 || maxY - minY > 2 * (bottom - top) - 12);
    }

    @Test
    public void stampsAreDrawnInTheirColoursWhereTheirPositionsSay() throws Exception {
        File file = photo();
        // A 200×150 preview is half the 400×300 photo in each direction.
        context.getSharedPreferences(PrefsUtils.CAMERA_PREFS, 0).edit()
                .putInt(TAG_PREVIEW_WIDTH, 200).putInt(TAG_PREVIEW_HEIGHT, 150)
                // signature: default colour and place
                .putBoolean(TAG_SIGNATURE_STAMP_ENABLED, true).putString(TAG_SIGNATURE_STAMP_TEXT, "Sig")
                // time: upright, red, size 20, right edge 100, bottom 140
                .putBoolean(TAG_TIME_STAMP_ENABLED, true).putString(TAG_TIME_FORMAT, "yyyy")
                .putInt(TAG_TIME_STAMP_COLOR, Color.RED).putInt(TAG_TIME_FONT_SIZE, 20)
                .putInt(TAG_TIME_STAMP_ORIENTATION, TAG_VERTICAL_ORIENTATION)
                .putInt(TAG_TIME_STAMP_X_POSITION, 100).putInt(TAG_TIME_STAMP_Y_POSITION, 140)
                // location: blue, at (190, 40), kept inside the right edge as the preview shows it
                .putBoolean(TAG_LOCATION_STAMP_ENABLED, true).putString(TAG_CURRENT_LOCATION, "Here")
                .putInt(TAG_LOCATION_STAMP_COLOR, Color.BLUE)
                .putInt(TAG_LOCATION_STAMP_X_POSITION, 190).putInt(TAG_LOCATION_STAMP_Y_POSITION, 40)
                // a white logo at its default place
                .putBoolean(TAG_ADD_LOGO, true).commit();
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        PrefsUtils.putBitmap(context, TAG_LOGO, logo);

        assertTrue(CommonUtilities.drawText(context, file.getPath()));
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        float[] s = size("Sig", 14);
        // The default signature is yellow, with its right edge at 175 = 200 − 25, and it spans
        // from 90 − 2h to 90 − h, one line height above y 90 = 150 − 60.
        assertDrawnIn(photo, Color.parseColor("#FADC4F"), 175 - s[0], 90 - 2 * s[1], 175, 90 - s[1]);
        float[] t = size(DateUtil.format("yyyy"), 20);
        // Upright text is turned, so width and height swap: the box is the text height wide and
        // the text length tall, ending at (100, 140).
        assertDrawnIn(photo, Color.RED, 100 - t[1], 140 - t[0], 100, 140);
        float[] l = size("Here", 14);
        // At x 190 the text would pass the 200-wide preview, so its box ends at the right edge,
        // 200.
        assertDrawnIn(photo, Color.BLUE, 200 - l[0], 40 - l[1], 200, 40);
        // The logo keeps its 20×10 size in preview units at (30, 115), which is 40×20 pixels in
        // the photo.
        assertDrawnIn(photo, Color.WHITE, 30, 115, 50, 125);
    }

    @Test
    public void aGoogleFontsFamilyIsDrawnInThatFamily() throws Exception {
        AddFontFormatTest.installFontsProvider();
        PrefsUtils.putBoolean(context, TAG_SIGNATURE_STAMP_ENABLED, true);
        File file = photo();
        assertTrue(CommonUtilities.drawText(context, file.getPath()));
        // The bytes as stamped with the default asset font.
        byte[] assetFont = Files.readAllBytes(file.toPath());

        PrefsUtils.putString(context, TAG_SIGNATURE_FONT_FORMAT, "Lobster");
        // photo() writes a fresh blank image to the same path, so the file now holds the Lobster
        // stamp; the family name is the only setting changed, so differing bytes come from the
        // typeface drawn.
        assertTrue(CommonUtilities.drawText(context, photo().getPath()));
        assertFalse(Arrays.equals(assetFont, Files.readAllBytes(file.toPath())));
    }

    /** A portrait shot stored landscape: places belong to the upright photo, as the preview shows it. */
    @Test
    public void aPhotoTaggedAsTurnedIsStampedUpright() throws Exception {
        File file = photo();
        ExifInterface exif = new ExifInterface(file.getPath());
        // The EXIF tag says the stored 400×300 picture must be turned 90° to be upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        context.getSharedPreferences(PrefsUtils.CAMERA_PREFS, 0).edit()
                .putInt(TAG_PREVIEW_WIDTH, 150).putInt(TAG_PREVIEW_HEIGHT, 200)
                .putBoolean(TAG_SIGNATURE_STAMP_ENABLED, true).putString(TAG_SIGNATURE_STAMP_TEXT, "Sig").commit();

        assertTrue(CommonUtilities.drawText(context, file.getPath()));
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        // drawText saves the photo upright, so its width and height are swapped.
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        float[] s = size("Sig", 14);
        // The signature takes the same default place as in the landscape test: right edge at 125 =
        // 150 − 25, with its line above 140 = 200 − 60.
        assertDrawnIn(photo, Color.parseColor("#FADC4F"), 125 - s[0], 140 - 2 * s[1], 125, 140 - s[1]);
    }
}
