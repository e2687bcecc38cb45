/*
 * Drives StampPositionActivity the way a user reaches it. open() launches MainActivity, moves to
 * the location or signature page, taps its stamp-position row, and builds the new activity from
 * the Intent that MainActivity started. Preferences written through PrefsUtils before opening, and
 * read back after gestures, are the state shared between the pages and this screen. The tests
 * cover capturing a preview through a camera Intent with a FileProvider URI, the
 * storage-permission path, default placement and dragging in preview coordinates, and rotating the
 * selected stamp. Glide is torn down after each test so image loads from one test cannot reach the
 * next.
 */
package com.map.automaticphotostamp.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;

/** J13: the preview is captured, the stamps are placed on it, dragged and rotated. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampPositionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a test can recreate the same activity; each open() call replaces it.
     */
    private ActivityController<StampPositionActivity> controller;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Stamp position" on page 1 (location) or 2 (signature), as the user opens it. */
    private StampPositionActivity open(int page) {
        // Global.DIRECTORY outlives the test's own storage folder: the FileProvider must see it.
        ShadowEnvironment.setExternalStorageDirectory(Global.DIRECTORY.getParentFile().getParentFile().toPath());
        MainActivity main = MainActivityTest.launch();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(page);
        idle();
        // The click only records the Intent; getNextStartedActivity consumes that record, and the
        // activity is built from it by hand because nothing starts it automatically.
        main.pages[page].getView().findViewById(R.id.llStampPosition).performClick();
        controller = Robolectric.buildActivity(StampPositionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return controller.get();
    }

    /**
     * The 300x600 preview has a 1:2 shape, which is why PreviewHeight comes out as twice
     * PreviewWidth below. The tests that use it go on without answering the "Capture Preview"
     * dialog.
     */
    private StampPositionActivity openWithPreview(int page) {
        PrefsUtils.putBitmap(app, "preview_image", Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888));
        PrefsUtils.putBoolean(app, "SignatureStampEnabled", true);
        return open(page);
    }

    private void captureDialogOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Capture Preview", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * -1 stands for a key that was never written, so a position that is missing cannot pass for 0.
     */
    private int pref(String key) {
        return PrefsUtils.getInt(app, key, -1);
    }

    /**
     * MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState), and x and y are
     * relative to the view. Idling afterwards runs anything the touch handler posted.
     */
    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void capturesThePreviewWithTheCamera() throws Exception {
        // The permission is granted so no request interrupts the flow. The fake camera activity is
        // registered with the DEFAULT category so the capture Intent resolves to a handler.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        StampPositionActivity a = open(1);
        captureDialogOk();

        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.map.automaticphotostamp.FileProvider", output.getAuthority());
        // Writes a 200x100 JPEG into the file the activity chose, as a camera app would before
        // returning.
        try (FileOutputStream out = new FileOutputStream(a.captureImageFile)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(StampPositionActivity.CAPTURE_IMAGE, capture.requestCode);
        // The screen is rebuilt while the camera app is open; its result still finds the file.
        a = controller.recreate().get();
        a.onActivityResult(StampPositionActivity.CAPTURE_IMAGE, Activity.RESULT_OK, null);
        // Decoding happens off the main thread, so this polls for up to 100 x 30 ms, about 3 s,
        // idling between checks.
        for (int i = 0; i < 100 && PrefsUtils.getBitmap(app, "preview_image") == null; i++) {
            idle();
            Thread.sleep(30);
        }
        idle();
        assertEquals(200, PrefsUtils.getBitmap(app, "preview_image").getWidth());
        assertNotNull(((ImageView) a.findViewById(R.id.ivAddStamp)).getDrawable());
        // The 200x100 capture has width twice its height, so PreviewWidth is 2 x PreviewHeight,
        // within 1 for rounding.
        assertEquals(2 * pref("PreviewHeight"), pref("PreviewWidth"), 1);
    }

    @Test
    public void asksForStorageThenToastsWithoutACameraApp() {
        // With storage denied, accepting the dialog must first request the permission. The granted
        // result (0) then reaches the camera step, and since no camera activity is registered here
        // it ends in the toast.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        StampPositionActivity a = open(2);
        captureDialogOk();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("No Camera Application found to capture image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placesTheStampsThenSavesADrag() {
        PrefsUtils.putBoolean(app, "TimeStampEnabled", true);
        PrefsUtils.putInt(app, "TimeStampXPosition", 10);
        PrefsUtils.putInt(app, "TimeStampYPosition", 100);
        StampPositionActivity a = openWithPreview(2);
        View signature = a.findViewById(R.id.txtSignatureStamp), time = a.findViewById(R.id.txtDateStamp);
        int pw = pref("PreviewWidth"), w = signature.getMeasuredWidth(), h = signature.getMeasuredHeight();
        assertEquals(2 * pw, pref("PreviewHeight"), 1);
        // The default place, saved in preview coordinates, and shown inside the drawn preview.
        assertEquals(pw - 25 - w, pref("SignatureStampXPosition"));
        assertEquals(pref("PreviewHeight") - 20 - h - 40, pref("SignatureTimeStampYPosition"));
        // Screen X is the preview's left offset xStart plus the stored preview X.
        assertEquals(a.xStart + pw - 25 - w, signature.getX(), 1);
        assertEquals(a.xStart + 10, time.getX(), 1);
        assertEquals(a.yStart + 100 - time.getMeasuredHeight(), time.getY(), 1);
        // The stamp named by the page that opened the screen, here the signature, is selected and
        // gets the dotted background; the time stamp gets none.
        assertEquals(R.drawable.dotted_bg, shadowOf(signature.getBackground()).getCreatedFromResId());
        assertNull(time.getBackground());

        int x = pref("SignatureStampXPosition"), y = pref("SignatureTimeStampYPosition");
        // A move from (100, 300) to (70, 250) is a delta of (-30, -50), and it is saved as soon as
        // the move event arrives, with no UP needed.
        touch(signature, MotionEvent.ACTION_DOWN, 100, 300);
        touch(signature, MotionEvent.ACTION_MOVE, 70, 250);
        assertEquals(x - 30, pref("SignatureStampXPosition"));
        assertEquals(y - 50, pref("SignatureTimeStampYPosition"));
        // Shown there when the screen opens again.
        a = open(2);
        assertEquals(a.xStart + x - 30, a.findViewById(R.id.txtSignatureStamp).getX(), 1);
    }

    @Test
    public void rotatesTheSelectedStampOrToastsForAHiddenOne() {
        // The location stamp is not enabled in prefs, so the stamp named by page 1 is hidden and
        // rotation can only toast.
        StampPositionActivity a = openWithPreview(1);
        shadowOf(a).clickMenuItem(R.id.action_rotation);
        assertEquals(a.getString(R.string.please_select_stamp_type_to_rotate), ShadowToast.getTextOfLatestToast());
        // Opened with no stamp named, none is selected: the same toast.
        ShadowToast.reset();
        // Built with no Intent extras, so no stamp type is named at all.
        shadowOf(Robolectric.buildActivity(StampPositionActivity.class).setup().get()).clickMenuItem(R.id.action_rotation);
        assertEquals(a.getString(R.string.please_select_stamp_type_to_rotate), ShadowToast.getTextOfLatestToast());

        // A DOWN touch on the signature selects it for rotation.
        touch(a.findViewById(R.id.txtSignatureStamp), MotionEvent.ACTION_DOWN, 100, 300);
        shadowOf(a).clickMenuItem(R.id.action_rotation);
        idle();
        assertEquals(1, pref("SignatureStampOrientation"));
        View vertical = a.findViewById(R.id.txtVerticalSignatureStamp);
        assertEquals(View.VISIBLE, vertical.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtSignatureStamp).getVisibility());
        // Turned a quarter, it is placed by its right and bottom edges as drawText draws it.
        assertTrue(vertical.getMeasuredHeight() > vertical.getMeasuredWidth());
        // Orientation 1 swaps in the vertical view, whose right edge, not its left, sits at xStart
        // plus the stored X.
        assertEquals(a.xStart + pref("SignatureStampXPosition"), vertical.getX() + vertical.getMeasuredWidth(), 1);
        shadowOf(a).clickMenuItem(R.id.action_rotation);
        idle();
        assertEquals(0, pref("SignatureStampOrientation"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtSignatureStamp).getVisibility());
    }
}
