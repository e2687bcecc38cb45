package com.map.automaticphotostamp.activities;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.fragments.LocationStampFragment;
import com.map.automaticphotostamp.fragments.SettingFragment;
import com.map.automaticphotostamp.fragments.SignatureStampFragment;
import com.map.automaticphotostamp.inappbilling.InAppPurchase;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.PrefsUtils;

/**
 * The app's start: hosts the settings, location stamp and signature stamp pages, the purchase flow
 * the pages share, and the colour picker's result.
 */
public class MainActivity extends AppCompatActivity implements ColorPickerDialogListener {

    public InAppPurchase inAppPurchase;
    ViewPager viewPager;
    /**
     * The pages as the pager holds them, so a result reaches the fragment that is shown.
     */
    Fragment[] pages = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        inAppPurchase = new InAppPurchase(this, null);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SettingFragment();
                    case 1:
                        return new LocationStampFragment();
                    default:
                        return new SignatureStampFragment();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A restored pager hands back its old fragments without calling getItem.
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = {R.string.settings, R.string.location_stamp, R.string.signature};
                return getString(titles[position]);
            }
        });
    }

    /**
     * Saves the picked colour for the stamp page in front and lets that page repaint its swatch.
     */
    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        Fragment page = pages[viewPager.getCurrentItem()];
        if (page instanceof LocationStampFragment) {
            PrefsUtils.putInt(this, Global.TAG_LOCATION_STAMP_COLOR, color);
            ((LocationStampFragment) page).onColorSelected(dialogId, color);
        } else if (page instanceof SignatureStampFragment) {
            PrefsUtils.putInt(this, Global.TAG_SIGNATURE_STAMP_COLOR, color);
            ((SignatureStampFragment) page).onColorSelected(dialogId, color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The folder picker asks through the activity; its answer belongs to the settings page.
        if (requestCode == FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT && pages[0] != null)
            pages[0].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        inAppPurchase.destroy();
        super.onDestroy();
    }
}
