/*
 * Covers the settings page shown first in MainActivity. The storage row starts at
 * Global.DIRECTORY. "Change" requests READ_EXTERNAL_STORAGE with code 112, and after a grant it
 * opens a folder-picker dialog. The folder picked there is saved under
 * Global.TAG_DEFAULT_CAMERA_STORAGE_PATH and written into the same row. "How it works" shows an
 * alert holding its text resource.
 */
package com.map.automaticphotostamp.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

/** J5 the storage folder picker, J6 "How it works". */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeAsksToReadThenSavesAndShowsThePickedFolder() {
        // The folder is made before launch so the picker's listing includes it.
        File folder = new File(Environment.getExternalStorageDirectory(), "Stamped");
        folder.mkdirs();
        MainActivity activity = launch();
        TextView tvPath = activity.findViewById(R.id.tvPath);
        assertEquals(Global.DIRECTORY.getAbsolutePath(), tvPath.getText().toString());

        activity.findViewById(R.id.tvChange).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The shadow grant and the result array both report granted, so the flow goes on whether
        // the code reads the array or checks the permission again.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(112, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle();

        // The picker is a plain Dialog, so it is fetched with getLatestDialog rather than the
        // alert-dialog lookup.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ViewGroup list = picker.findViewById(R.id.fileList);
        // Rows are matched by name, because the test does not fix the listing order; only the
        // "Stamped" row gets ticked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if ("Stamped".contentEquals(((TextView) item.findViewById(R.id.fname)).getText()))
                item.findViewById(R.id.file_mark).performClick();
        }
        // Selecting closes the picker, and the assertions below check that the ticked folder
        // reached both the preference and tvPath.
        picker.findViewById(R.id.select).performClick();
        idle();
        assertFalse(picker.isShowing());
        assertEquals(folder.getAbsolutePath(), PrefsUtils.getString(app, Global.TAG_DEFAULT_CAMERA_STORAGE_PATH, null));
        assertEquals(folder.getAbsolutePath(), tvPath.getText().toString());
    }

    @Test
    public void howItWorksShowsItsDialog() {
        MainActivity activity = launch();
        activity.findViewById(R.id.tvHowItWorks).performClick();
        idle();
        assertEquals(activity.getString(R.string.how_it_works_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
