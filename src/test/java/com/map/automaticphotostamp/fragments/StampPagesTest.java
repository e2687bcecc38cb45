/*
 * Exercises the location page (index 1) and the signature page (index 2) of MainActivity. Each
 * test builds a fresh activity through page(), which also binds prefs to the
 * PrefsUtils.CAMERA_PREFS file so stored values can be read directly. Location tests enable a
 * shadow GPS provider, answer the fine-location request, and feed one fix. ParisGeocoder,
 * installed through @Config, turns that fix into an address off the main thread, which is why
 * await() polls. The signature tests check text validation, the font-size list, and the logo
 * picked through ACTION_PICK and decoded in the background.
 */
package com.map.automaticphotostamp.fragments;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * J8 the location stamp page and J9 the signature stamp page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StampPagesTest.ParisGeocoder.class)
public class StampPagesTest {

    /** The geocoder knows one point. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        /**
         * Replaces Geocoder.getFromLocation. The exact double comparison means any point other
         * than the simulated fix gets an empty list. The address carries area, city and country so
         * each checkbox's effect on the text can be seen.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            if (lat != 48.85 || lng != 2.35) return Collections.emptyList();
            Address a = new Address(Locale.US);
            a.setSubLocality("Marais");
            a.setLocality("Paris");
            a.setCountryName("France");
            return Collections.singletonList(a);
        }
    }

    private MainActivity activity;
    private SharedPreferences prefs;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Finds the fragment by type instead of by position, since the support fragment manager's list
     * order is not tied to pager indexes.
     */
    private View page(int index) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences(PrefsUtils.CAMERA_PREFS, Context.MODE_PRIVATE);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index);
        idle();
        Class<?> type = index == 1 ? LocationStampFragment.class : SignatureStampFragment.class;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 100 x 20 ms, about 2 s, idling between checks so posted results land; the
     * last assert makes a timeout fail the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest alert dialog, which is an older one if the tapped row opened none.
     */
    private static AlertDialog click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private LocationManager gps() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        return lm;
    }

    /**
     * result 0 is PERMISSION_GRANTED and -1 is denied. A grant is also applied to the shadow
     * application so a later permission check agrees with the callback.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (result == 0) shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void locationPageStoresSwitchAddressAndFontSize() throws Exception {
        View page = page(1);
        LocationManager lm = gps();
        // Turning the switch on stores the flag at once and triggers the location-permission
        // request answered below.
        page.findViewById(R.id.switchStamp).performClick();
        assertTrue(prefs.getBoolean("LocationStampEnabled", false));
        answerPermission(0);
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(lm).simulateLocation(fix);
        // The first address fills the stamp at once (city only by default).
        await(() -> text(page, R.id.txtDateFormat).equals("Paris"));

        // The dialog starts from the address already found, still showing the city only.
        AlertDialog dialog = click(page, R.id.llDateFormat);
        TextView current = dialog.findViewById(R.id.txtCurrentLocation);
        assertEquals("Paris", current.getText().toString());
        // Ticking area and country rebuilds the text in the order area, city, country.
        dialog.findViewById(R.id.cbArea).performClick();
        dialog.findViewById(R.id.cbCountry).performClick();
        await(() -> current.getText().toString().equals("Marais, Paris, France"));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Marais, Paris, France", prefs.getString("CurrentLocation", null));
        assertTrue(prefs.getBoolean("CurrentLocationSelected", false));
        assertEquals("Marais, Paris, France", text(page, R.id.txtDateFormat));

        AlertDialog sizes = click(page, R.id.llFontSize);
        // 17 rows with index = size - 8 cover sizes 8 to 24. Row 6 is checked for the default 14,
        // and clicking row 10 stores 18.
        assertEquals(17, sizes.getListView().getCount());
        assertEquals(14 - 8, sizes.getListView().getCheckedItemPosition());
        shadowOf(sizes).clickOnItem(18 - 8);
        assertEquals(18, prefs.getInt("LocationFontSize", 0));
        assertEquals("18", text(page, R.id.txtFontSize));
    }

    @Test
    public void locationDialogWithoutPermissionOrTextKeepsAsking() {
        View page = page(1);
        LocationManager lm = gps();
        AlertDialog dialog = click(page, R.id.llDateFormat);
        // A denied request must not register for GPS updates and must hide the progress spinner,
        // because no fix can arrive.
        answerPermission(-1);
        assertTrue(shadowOf(lm).getLocationRequests(GPS_PROVIDER).isEmpty());
        // No fix is coming, so no spinner may keep turning.
        assertEquals(View.GONE, dialog.findViewById(R.id.pLocation).getVisibility());

        // With "current location" chosen but no address known, OK only toasts and the dialog stays
        // open.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.current_location_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Switching to a custom location with an empty field puts the error on the field instead
        // of closing.
        dialog.findViewById(R.id.rbCustomLocation).performClick();
        EditText custom = dialog.findViewById(R.id.edtCustomLocation);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.please_enter_location), String.valueOf(custom.getError()));
        assertTrue(dialog.isShowing());
        // Once text is entered, OK stores it, clears CurrentLocationSelected and shows the text on
        // the page row.
        custom.setText("Home");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Home", prefs.getString("CustomLocation", null));
        assertFalse(prefs.getBoolean("CurrentLocationSelected", true));
        assertEquals("Home", text(page, R.id.txtDateFormat));
    }

    @Test
    public void signaturePageStoresSwitchTextFontSizeAndLogo() throws Exception {
        View page = page(2);
        page.findViewById(R.id.switchStamp).performClick();
        assertTrue(prefs.getBoolean("SignatureStampEnabled", false));

        AlertDialog dialog = click(page, R.id.llDateFormat);
        ((EditText) dialog.findViewById(R.id.edtSignature)).setText("J. Doe");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("J. Doe", prefs.getString("SignatureStampText", null));
        assertEquals("J. Doe", text(page, R.id.txtDateFormat));

        // Row 0 is the smallest size, 8.
        shadowOf(click(page, R.id.llFontSize)).clickOnItem(0);
        assertEquals(8, prefs.getInt("SignatureFontSize", 0));
        assertEquals("8", text(page, R.id.txtFontSize));

        CheckBox addLogo = page.findViewById(R.id.cbAddLogo);
        // With no logo stored yet, ticking the box starts an ACTION_PICK for an image.
        addLogo.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 40x30 PNG in the cache directory stands in for the picked image; its file Uri is
        // returned as the result and decoded in the background.
        File image = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        await(() -> PrefsUtils.getBitmap(activity, "tag_logo") != null);
        assertTrue(addLogo.isChecked());
        assertTrue(prefs.getBoolean("tag_add_logo", false));
    }

    @Test
    public void signatureRefusesEmptyTextAndCancelledPick() {
        View page = page(2);
        AlertDialog dialog = click(page, R.id.llDateFormat);
        EditText edit = dialog.findViewById(R.id.edtSignature);
        // Empty text is refused with a field error and nothing is written to SignatureStampText.
        edit.setText("");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.please_enter_sgnature), String.valueOf(edit.getError()));
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("SignatureStampText"));

        CheckBox addLogo = page.findViewById(R.id.cbAddLogo);
        addLogo.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick leaves no stored logo.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(PrefsUtils.getBitmap(activity, "tag_logo"));

        // With a logo stored, ticking the box only turns it on.
        PrefsUtils.putBitmap(activity, "tag_logo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        addLogo.performClick();
        addLogo.performClick();
        assertTrue(prefs.getBoolean("tag_add_logo", false));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
