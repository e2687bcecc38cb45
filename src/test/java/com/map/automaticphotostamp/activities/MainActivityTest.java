/*
 * Checks that MainActivity starts with three pager pages and shows its welcome dialog only on the
 * first launch. launch() is package-visible because StampPositionActivityTest also uses it to
 * reach the stamp pages. The single test launches, checks the pages and the dialog text, and
 * accepts the dialog, which must turn on the stamping switch. It then launches a second time in
 * the same test and expects no dialog, so whatever records that the welcome was seen must outlast
 * the first activity.
 */
package com.map.automaticphotostamp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.fragments.LocationStampFragment;
import com.map.automaticphotostamp.fragments.SettingFragment;
import com.map.automaticphotostamp.fragments.SignatureStampFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J1: the app starts on its three pages and greets the user once.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity from the package's launch Intent, as a home-screen tap would, and moves
     * it to resumed with setup(). Idling the main looper then runs work the activity posted, such
     * as showing the welcome dialog, before the caller looks.
     */
    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.map.automaticphotostamp");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void startsOnThreePagesWithTheWelcomeDialogOnce() {
        MainActivity activity = launch();
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertTrue(activity.pages[0] instanceof SettingFragment);
        assertTrue(activity.pages[1] instanceof LocationStampFragment);
        // Page 2 is checked only after scrolling to it: with the pager's default off-screen limit
        // of one, starting on item 0 creates only items 0 and 1.
        viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.pages[2] instanceof SignatureStampFragment);

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertEquals(activity.getString(R.string.note_to_add_stamp_on_photo),
                shadowOf(welcome).getMessage().toString());

        // "Start Now" turns the stamping switch on.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchStart)).isChecked());

        // Clearing the recorded dialogs means the null check below can only see a dialog shown by
        // the second launch.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
