/*
 * Covers the paid rows of the stamp pages, which go through InAppPurchase. BillingClient.STOCK
 * works as an in-process store. With it empty, a paid tap shows an error alert and opens nothing.
 * With remove_ads stocked, the tap shows an offer dialog with the product title and price, and
 * buying sets IS_ADS_REMOVED and opens the tapped feature. A stocked rewarded product adds a
 * watch-video button whose token allows a limited number of paid opens before it is consumed. The
 * activity is created once per test in tap() and reused, so dialogs and pickers build up within a
 * test.
 */
package com.map.automaticphotostamp.inappbilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * J10 the paid rows of the stamp pages and J11 the purchase offer and the rewarded video.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * Product JSON parsed by SkuDetails; its title and price are what the offer dialog must show.
     */
    private static final String REMOVE_ADS = "{\"productId\":\"remove_ads\",\"price\":\"$1.99\",\"title\":\"Remove ads\"}";
    private MainActivity activity;

    /**
     * STOCK is static, so it is emptied after each test to keep products from leaking into the
     * next.
     */
    @After
    public void emptyStore() {
        BillingClient.STOCK.clear();
    }

    private static void stock(String json) throws Exception {
        BillingClient.STOCK.add(new SkuDetails(json));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the page (1 location, 2 signature) and taps one of its rows. */
    private void tap(int page, int row) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
        }
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(page);
        idle();
        View root = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().startsWith(page == 1 ? "Location" : "Signature")) root = f.getView();
        root.findViewById(row).performClick();
        idle();
    }

    /**
     * Color pickers live in the framework fragment manager, not the support one. They are counted
     * rather than inspected, and the count grows by one per opening.
     */
    private int pickers() {
        int count = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof ColorPickerDialog) count++;
        return count;
    }

    /**
     * Counts every offer dialog shown so far in this test, including ones already dismissed.
     */
    private static int offers() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof InAppPurchaseDialog) count++;
        return count;
    }

    private void assertStoreError() {
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something went wrong, Please try again later.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String prefString(String key) {
        return PrefsUtils.getString(activity, key, null);
    }

    @Test
    public void paidRowsOpenOnlyAfterThePurchase() throws Exception {
        // Each of the four paid rows, with nothing in stock, shows the same error and opens
        // neither a picker nor a pick Intent.
        tap(1, R.id.llStampColor);
        assertStoreError();
        tap(1, R.id.llFontFormat);
        assertStoreError();
        tap(2, R.id.llStampColor);
        assertStoreError();
        tap(2, R.id.llLogo);
        assertStoreError();
        assertEquals(0, pickers());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        stock(REMOVE_ADS);
        tap(1, R.id.llStampColor);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Remove ads", ((TextView) offer.findViewById(R.id.tvTitle)).getText().toString());
        TextView upgrade = offer.findViewById(R.id.btnUpgrade);
        assertEquals(activity.getString(R.string.upgrade, "$1.99"), upgrade.getText().toString());
        upgrade.performClick();
        idle();
        assertTrue(PrefsUtils.getBoolean(activity, InAppPurchase.IS_ADS_REMOVED, false));
        assertEquals(1, pickers());
        // The color is delivered straight to the activity and lands under the key of the page
        // whose picker is open, LocationStampColor here.
        activity.onColorSelected(0, Color.RED);
        assertEquals(Color.RED, PrefsUtils.getInt(activity, "LocationStampColor", 0));

        // A single chosen font puts "Lobster" at row 1 of the font dialog.
        PrefsUtils.putList(activity, "SelectedFonts", Collections.singleton("Lobster"));
        tap(1, R.id.llFontFormat);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Lobster", prefString("LocationFontFormat"));

        tap(2, R.id.llStampColor);
        assertEquals(2, pickers());
        activity.onColorSelected(0, Color.BLUE);
        assertEquals(Color.BLUE, PrefsUtils.getInt(activity, "SignatureStampColor", 0));
        assertEquals(Color.RED, PrefsUtils.getInt(activity, "LocationStampColor", 0));
        tap(2, R.id.llFontFormat);
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = fonts.getListView();
        // Row 0 is checked because no signature font is stored yet. Row 1 displays the sample text
        // "Signature" yet stores "Lobster", so rows show sample text rather than font names.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("Signature", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        shadowOf(fonts).clickOnItem(1);
        assertEquals("Lobster", prefString("SignatureFontFormat"));
        tap(2, R.id.llLogo);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void rewardedVideoGivesFourPaidTapsThenIsConsumed() throws Exception {
        stock(REMOVE_ADS);
        // A product flagged rewarded is what makes the watch-video button visible on the offer.
        stock("{\"productId\":\"rewarded_product\",\"rewarded\":true}");
        tap(1, R.id.llStampColor);
        Dialog offer = ShadowDialog.getLatestDialog();
        View watch = offer.findViewById(R.id.btnWatchVideo);
        assertEquals(View.VISIBLE, watch.getVisibility());
        watch.performClick();
        idle();
        assertEquals(1, pickers());
        assertNotNull(prefString("rewarded_product_purchase_token"));

        // After the video's first open, taps 2 to 5 each open another picker without a new offer.
        // So the token allows five opens in all.
        for (int i = 2; i <= 5; i++) {
            tap(1, R.id.llStampColor);
            assertEquals(i, pickers());
            assertEquals(1, offers());
        }
        // The sixth tap shows a second offer instead of a picker. By then the token is consumed
        // and ads count as not removed.
        tap(1, R.id.llStampColor);
        assertEquals(5, pickers());
        assertEquals(2, offers());
        assertNull(prefString("rewarded_product_purchase_token"));
        assertFalse(PrefsUtils.getBoolean(activity, InAppPurchase.IS_ADS_REMOVED, false));
    }

    @Test
    public void cancelledOfferOrNoNetworkOpensNothing() throws Exception {
        stock(REMOVE_ADS);
        tap(1, R.id.llStampColor);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(offer.isShowing());

        // With no active network the tap only toasts. The offer count stays at the one cancelled
        // earlier, and no picker or purchase follows.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(1, R.id.llStampColor);
        assertEquals(activity.getString(R.string.please_connect_to_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(1, offers());
        assertEquals(0, pickers());
        assertFalse(PrefsUtils.getBoolean(activity, InAppPurchase.IS_ADS_REMOVED, false));
    }
}
