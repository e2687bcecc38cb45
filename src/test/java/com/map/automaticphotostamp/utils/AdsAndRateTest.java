/*
 * Drives the ad counter, the bottom banner and the rate prompt through MainActivity and
 * AddFontFormat under Robolectric, checking the counts left in preferences and the dialogs shown.
 * launch builds and idles MainActivity. openAskingScreen opens a fresh AddFontFormat, whose
 * opening may show the rate dialog, and reports that dialog.
 */
package com.map.automaticphotostamp.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.AddFontFormat;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.fragments.SignatureStampFragment;
import com.map.automaticphotostamp.inappbilling.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J14: actions run through the ad count, the banner follows "ads removed"; J15: the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRateTest {

    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A screen that asks for the rate prompt when it opens; returns the dialog shown, if any. */
    static AlertDialog openAskingScreen() {
        // Idles first so dialogs queued by earlier clicks appear before reset forgets them;
        // otherwise they could be taken for the new screen's dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AddFontFormat.class).setup();
        // null when the new screen showed no dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingActionsAlwaysRunAndTheBannerGoesOnceAdsAreRemoved() {
        MainActivity main = launch();
        View howItWorks = main.findViewById(R.id.tvHowItWorks);
        for (int action = 1; action <= 7; action++) {
            ShadowAlertDialog.reset();
            howItWorks.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(R.string.how_it_works_text),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Five actions use up the count: from then on each action tries an interstitial.
            assertEquals(Math.max(0, 5 - action), PrefsUtils.getInt(main, "ad_actions_left", 5));
        }
        // Even with the count spent, no other activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());

        ActivityController<AddFontFormat> screen = Robolectric.buildActivity(AddFontFormat.class).setup();
        LinearLayout banner = screen.get().findViewById(R.id.llBottomBanner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        PrefsUtils.putBoolean(main, InAppPurchase.IS_ADS_REMOVED, true);
        // The banner is checked again on resume, so the flag set in the meantime removes the
        // AdView from the screen already open.
        screen.pause().resume();
        assertEquals(0, banner.getChildCount());
        // A screen opened after the flag never adds the banner.
        banner = Robolectric.buildActivity(AddFontFormat.class).setup().get().findViewById(R.id.llBottomBanner);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void rateDialogAfterTenUsesLaterAsksAgainNoThanksEndsIt() {
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View signatureSwitch = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SignatureStampFragment) signatureSwitch = f.getView().findViewById(R.id.switchStamp);

        // Each toggle counts as one use: nine show no prompt, and the tenth does.
        for (int i = 0; i < 9; i++) signatureSwitch.performClick();
        assertNull(openAskingScreen());
        signatureSwitch.performClick();
        AlertDialog rate = openAskingScreen();
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Later
        // Later restarts the count: no prompt right away, but ten more uses bring it back.
        assertNull(openAskingScreen());

        for (int i = 0; i < 10; i++) signatureSwitch.performClick();
        rate = openAskingScreen();
        assertNotNull(rate);
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // No thanks
        for (int i = 0; i < 10; i++) signatureSwitch.performClick();
        // After No thanks, ten more uses show no prompt.
        assertNull(openAskingScreen());
    }
}
