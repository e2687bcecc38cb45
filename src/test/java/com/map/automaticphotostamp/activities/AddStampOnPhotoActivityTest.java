/*
 * Checks the "Add stamp on photo" flow from the settings page: the activity asks for storage
 * permission, starts a gallery pick, and the picked image is stamped by StampImageAsync into
 * Global.DIRECTORY. Outcomes are judged by comparing the directory listing before and after, by
 * the static StampImageAsync.filePath list, and by the last toast, which also serves as the signal
 * that the background work is done.
 */
package com.map.automaticphotostamp.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.map.automaticphotostamp.AsyncTasks.StampImageAsync;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

/** J7: a photo the user picks is stamped as a copy in the storage folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddStampOnPhotoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Settings page, "Add stamp on photo", as the user opens it. */
    private AddStampOnPhotoActivity open() {
        // Goes through MainActivity and the button on page 0, then starts the activity with the
        // Intent that click produced.
        MainActivity main = MainActivityTest.launch();
        main.pages[0].getView().findViewById(R.id.tvAddStampOnPhoto).performClick();
        return Robolectric.buildActivity(AddStampOnPhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Set<String> photos() {
        // mkdirs ensures the folder exists, since File.list returns null for a missing directory.
        Global.DIRECTORY.mkdirs();
        return new HashSet<>(Arrays.asList(Global.DIRECTORY.list()));
    }

    /** Answers the gallery pick, then waits (bounded) for the stamping to end. */
    private static void answerPick(AddStampOnPhotoActivity a, int result, Uri photo) throws Exception {
        // Pulls the pick the activity started; the asserts require an ACTION_PICK carrying the
        // PICK_IMAGE request code.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Global.PICK_IMAGE, pick.requestCode);
        // A cancelled pick carries no data Intent.
        shadowOf(a).receiveResult(pick.intent, result, photo == null ? null : new Intent().setData(photo));
        // Waits at most 50 × 50 ms = 2.5 s, and stops early once a toast appears or the activity
        // finishes.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void stampsACopyOfThePickedPhoto() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The signature stamp is switched on so the stamp draws visible pixels.
        PrefsUtils.putBoolean(app, Global.TAG_SIGNATURE_STAMP_ENABLED, true);
        File original = new File(app.getCacheDir(), "original.jpg");
        try (FileOutputStream out = new FileOutputStream(original)) {
            // A blank bitmap saved as JPEG comes out black, so yellow pixels can only come from
            // the stamp.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Kept to prove the picked file itself is never rewritten.
        byte[] before = Files.readAllBytes(original.toPath());
        Set<String> old = photos();

        AddStampOnPhotoActivity a = open();
        answerPick(a, Activity.RESULT_OK, Uri.fromFile(original));

        assertEquals("Stamp added successfully.", ShadowToast.getTextOfLatestToast());
        Set<String> added = photos();
        // Removing the earlier names leaves only the files this pick wrote; exactly one is
        // expected.
        added.removeAll(old);
        assertEquals(1, added.size());
        File copy = new File(Global.DIRECTORY, added.iterator().next());
        assertTrue(StampImageAsync.filePath.contains(copy.getAbsolutePath()));
        assertNotNull(((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable());
        assertArrayEquals(before, Files.readAllBytes(original.toPath()));
        // The signature is drawn in its default colour #FADC4F near the bottom right.
        Bitmap stamped = BitmapFactory.decodeFile(copy.getAbsolutePath());
        int yellow = 0;
        // Scans the bottom-right quarter of the 400×300 image: x 200–399, y 150–299.
        for (int x = 200; x < 400; x++)
            for (int y = 150; y < 300; y++) {
                int c = stamped.getPixel(x, y);
                // Takes the red, green and blue bytes of the ARGB pixel. The loose bounds (red >
                // 200, green > 170, blue < 140) allow for JPEG colour shifts.
                if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 170 && (c & 255) < 140) yellow++;
            }
        assertTrue("yellow pixels: " + yellow, yellow > 20);
    }

    @Test
    public void cancelledPickOrDeniedPermissionWritesNothingAndCloses() throws Exception {
        // One snapshot covers both attempts; the final assert shows neither wrote a file.
        Set<String> old = photos();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AddStampOnPhotoActivity a = open();
        answerPick(a, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        a = open();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // −1 is PackageManager.PERMISSION_DENIED, the same answer the system gives when the user
        // refuses.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertTrue(a.isFinishing());
        // Drains every Intent started for a result; none may be a gallery pick.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            assertNotEquals(Intent.ACTION_PICK, r.intent.getAction());
        assertEquals("Allow access to storage to Edit photos.", ShadowToast.getTextOfLatestToast());
        assertEquals(old, photos());
    }

    @Test
    public void aPickThatIsNoImageLeavesNoCopy() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PrefsUtils.putBoolean(app, Global.TAG_SIGNATURE_STAMP_ENABLED, true);
        File text = new File(app.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not a photo".getBytes());
        Set<String> old = photos();
        // filePath is static and may still hold paths from earlier tests.
        StampImageAsync.filePath.clear();

        answerPick(open(), Activity.RESULT_OK, Uri.fromFile(text));

        assertEquals("Something went wrong, Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(old, photos());
        // A decoding failure must record no path and write no file.
        assertTrue(StampImageAsync.filePath.isEmpty());
    }
}
