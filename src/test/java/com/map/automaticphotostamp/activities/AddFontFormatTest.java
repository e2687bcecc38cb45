/*
 * Drives AddFontFormat through a Robolectric font provider registered under the Google Fonts
 * authority. It covers the ordering of the list (saved fonts first and ticked, then pages of 50
 * from R.array.family_names, then a null slot for the load-more row), the limit of 20 ticks,
 * saving the choice to preferences, and the font dialog reading it back. Fonts load off the main
 * thread, so the helpers alternate idling the main looper with real sleeps until the row count
 * settles. Rows are bound by scrolling before being read, and taps go through real touch events.
 */
package com.map.automaticphotostamp.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArraySet;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.fonts.FontsProvider;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.pojo.Font;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.FontFormatSelectionDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J12: more fonts from the Google Fonts provider stand-in, paged, ticked and saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddFontFormatTest {
    /**
     * Family names in the order the pages deliver them; tests index into this list to predict
     * rows.
     */
    List<String> names;

    @Before
    public void setUp() {
        // Runs before each test so that the fonts authority resolves to an installed package.
        installFontsProvider();
        names = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.family_names));
    }

    /** The Google Fonts provider stand-in, installed as the host would, with its certificate. */
    public static void installFontsProvider() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.google.android.gms";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ProviderInfo pi = new ProviderInfo();
        pi.authority = "com.google.android.gms.fonts";
        pi.packageName = pkg.packageName;
        pi.name = FontsProvider.class.getName();
        pi.exported = true;
        pi.applicationInfo = pkg.applicationInfo;
        pkg.providers = new ProviderInfo[]{pi};
        // Gives the package a signing certificate, since font requests check the provider
        // package's certificates.
        pkg.signatures = new Signature[]{new Signature("google fonts provider stand-in certificate".getBytes())};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }

    /** Idles (frames included) until the list holds n rows, a few seconds at most. */
    static List<Font> await(AddFontFormat a, int n) throws InterruptedException {
        // At most 300 rounds of 20 ms main-looper time plus 10 ms real sleep, roughly 3 s. The
        // sleep lets background loading progress, and the idle runs what it posts back.
        for (int i = 0; i < 300 && a.fontStyleAdapter.getItemCount() != n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // One more idle runs work posted after the count was reached, such as applying typefaces.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(n, a.fontStyleAdapter.getItemCount());
        return a.fontStyleAdapter.fontList;
    }

    static View row(AddFontFormat a, int position) {
        RecyclerView rv = a.findViewById(R.id.rvFonts);
        // Scrolling binds the row; findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A real tap (DOWN, UP) on the row, through the RecyclerView's touch listener. */
    static void tap(AddFontFormat a, int position) {
        View row = row(a, position);
        // Ten pixels inside the row's left edge, at half its height; getX and getY are already in
        // RecyclerView coordinates.
        float x = row.getX() + 10, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        RecyclerView rv = a.findViewById(R.id.rvFonts);
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share downTime t, and the UP comes 50 ms later, well inside the long-press
        // timeout, so the gesture counts as a tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Font fontNamed(List<Font> fonts, String name) {
        // Skips the null load-more slot.
        for (Font f : fonts) if (f != null && f.getFamilyName().equals(name)) return f;
        return null;
    }

    static void loadMore(AddFontFormat a) {
        // The last row is the load-more row; its button asks for the next page.
        row(a, a.fontStyleAdapter.getItemCount() - 1).findViewById(R.id.btnLoadMore).performClick();
    }

    @Test
    public void picksUpToTwentyFontsAndSavesThemForTheFontDialog() throws Exception {
        // Nineteen saved fonts leave room for exactly one more tick, and they are taken from the
        // end of the name list, away from the first page.
        Set<String> saved = new ArraySet<>(names.subList(names.size() - 19, names.size()));
        PrefsUtils.putList(RuntimeEnvironment.getApplication(), "SelectedFonts", saved);
        MainActivity main = MainActivityTest.launch();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.pages[2].getView().findViewById(R.id.imgGetMoreFont).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddFontFormat.class.getName(), intent.getComponent().getClassName());
        AddFontFormat a = Robolectric.buildActivity(AddFontFormat.class, intent).setup().get();

        // 19 saved ones first and ticked, then the first page of 50, then "load more".
        List<Font> fonts = await(a, 70);
        assertTrue(saved.contains(fonts.get(0).getFamilyName()) && fonts.get(0).isSelected());
        assertEquals(names.get(0), fonts.get(19).getFamilyName());
        // 19 saved + 50 first-page names = 69, so the null load-more slot is at index 69 of 70.
        assertNull(fonts.get(69));
        TextView name = row(a, 0).findViewById(R.id.txtName);
        assertNotNull(fonts.get(0).getTypeface());
        assertSame(fonts.get(0).getTypeface(), name.getTypeface());
        assertTrue(((CheckBox) row(a, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals("19 selected", a.toolbar.getTitle().toString());

        // Row 19 is names[0], the 20th tick, which is allowed; row 20 would be the 21st.
        tap(a, 19);
        assertEquals("20 selected", a.toolbar.getTitle().toString());
        assertTrue(((CheckBox) row(a, 19).findViewById(R.id.checkbox)).isChecked());
        tap(a, 20);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.cannot_select_more_than_20_items), shadowOf(refused).getMessage().toString());
        // The refused font stays unticked.
        assertFalse(fonts.get(20).isSelected());
        // Unticking a saved font does not list it again when its page (names 50..99) comes.
        String unticked = names.get(90);
        // names[90] is one of the saved fonts listed at the top; unticking it brings the count
        // back to 19.
        tap(a, fonts.indexOf(fontNamed(fonts, unticked)));
        assertEquals("19 selected", a.toolbar.getTitle().toString());
        loadMore(a);
        // 110 rows = 19 saved + 50 + the 40 second-page names not already listed + the load-more
        // slot. Index 69, where the slot was, now holds names[50].
        assertEquals(names.get(50), await(a, 110).get(69).getFamilyName());

        shadowOf(a).clickMenuItem(R.id.action_done);
        assertTrue(a.isFinishing());
        Set<String> stored = PrefsUtils.getList(a, "SelectedFonts", null);
        // 19 saved + names[0] − the unticked one = 19.
        assertEquals(19, stored.size());
        assertTrue(stored.contains(names.get(0)) && !stored.contains(unticked));

        // A null listener is enough because nothing is tapped. A null selected font makes indexOf
        // return −1, so no row is checked.
        new FontFormatSelectionDialog(main, "Sample", null, null).show();
        android.widget.ListAdapter list = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        boolean listed = false;
        for (int i = 0; i < list.getCount(); i++) listed |= names.get(0).equals(list.getItem(i));
        assertTrue(listed);
    }

    /** The provider stand-in, with no font for one family. */
    public static class NoFontFor extends FontsProvider {
        /**
         * Static, because Robolectric creates the provider instance itself and the test cannot
         * configure it in any other way.
         */
        static String family;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with no columns for the chosen family; every other query gets the
            // normal answer.
            return args[0].equals(family) ? new MatrixCursor(new String[0]) : super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void aPageComesWithoutItsLastFamilyWhenThatFails() throws Exception {
        NoFontFor.family = names.get(49);
        // Registers this provider under the same authority for this test only.
        Robolectric.setupContentProvider(NoFontFor.class, "com.google.android.gms.fonts");
        AddFontFormat a = Robolectric.buildActivity(AddFontFormat.class).setup().get();
        // Still 50 rows: 49 families plus the load-more slot, which moves up to index 49.
        List<Font> fonts = await(a, 50);
        // The spinner is hidden even though one family failed.
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertNull(fontNamed(fonts, names.get(49)));
        assertNull(fonts.get(49));
    }

    @Test
    public void pagingEndsWithTheLastFamilyName() throws Exception {
        AddFontFormat a = Robolectric.buildActivity(AddFontFormat.class).setup().get();
        // 51 and 101 each include the load-more slot. The last page has none, so the final count
        // equals names.size(), with no null in the list.
        await(a, 51);
        loadMore(a);
        await(a, 101);
        loadMore(a);
        List<Font> fonts = await(a, names.size());
        assertEquals(names.get(names.size() - 1), fonts.get(names.size() - 1).getFamilyName());
        assertFalse(fonts.contains(null));
    }
}
