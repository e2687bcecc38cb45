/*
 * Settings screen for the location stamp: it loads the saved location text, address-part flags,
 * color, font size and font file from PrefsUtils, shows them, and writes back whatever the user
 * confirms. Row clicks go through an interstitial ad first, then clickedView dispatches them. The
 * color and font-format rows go through an in-app purchase instead. The current location flows
 * from the permission request through fetchLocation and LocationProvider into gotLocation, then to
 * the GetAddress background geocode, whose onPostExecute writes the address either into the open
 * format dialog or into the saved location. The fragment fields isArea/isCity/isState/isCountry,
 * lat/lng, txtCurrentLocation and pLocation are shared between the dialog, the location callbacks
 * and that async task.
 */
package com.map.automaticphotostamp.fragments;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.activities.AddFontFormat;
import com.map.automaticphotostamp.activities.MainActivity;
import com.map.automaticphotostamp.activities.StampPositionActivity;
import com.map.automaticphotostamp.inappbilling.PurchaseListener;
import com.map.automaticphotostamp.interfaces.FontSizeSelectListener;
import com.map.automaticphotostamp.interfaces.ItemSelectListener;
import com.map.automaticphotostamp.interfaces.LocationResult;
import com.map.automaticphotostamp.utils.AdUtils;
import com.map.automaticphotostamp.utils.AndroidUtils;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.Global;
import com.map.automaticphotostamp.utils.LocationProvider;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.FontFormatSelectionDialog;
import com.map.automaticphotostamp.view.FontSizeSelectionDialog;
import com.map.automaticphotostamp.view.RateThisApp;

/**
 * Acts as the listener for the enable switch, for the clickable rows, and for the fixes
 * LocationProvider delivers through gotLocation.
 */
public class LocationStampFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, LocationResult {
    SwitchCompat switchStamp;

    TextView txtDateFormat, txtFontFormat;
    TextView txtDateFormatLabel;

    TextView txtFontSize;

    LinearLayout llFontFormat;

    LinearLayout llStampColor;

    TextView txtCurrentLocation;

    /**
     * Text shown as the stamp. It is loaded from CurrentLocation or CustomLocation depending on
     * CurrentLocationSelected, and replaced when the format dialog is confirmed or when the first
     * geocode finds it empty.
     */
    String location;
    boolean isGpsStampEnabled;

    /**
     * These four flags pick which address parts GetAddress asks for. They are reloaded from prefs
     * each time the dialog opens and updated on checkbox clicks, but they are persisted only by
     * the dialog's confirm button.
     */
    boolean isArea;
    boolean isCity;
    boolean isState;
    boolean isCountry;

    MainActivity mainActivity;

    ImageView imgSelectedColor;

    ImageView imgGetMoreFont;

    LinearLayout llFontSize;

    /**
     * Starting color of the color picker and of the swatch.
     */
    int locationStampColor;

    LocationProvider locationProvider;

    /**
     * Last fix received. A value of zero in either coordinate is read as "no fix yet" by the
     * dialog's checkbox listener, so a fix lying exactly on the equator or the prime meridian is
     * treated the same way.
     */
    double lat = 0, lng = 0;

    /**
     * Spinner of the most recently opened format dialog; it stays null until that dialog is first
     * opened.
     */
    ProgressBar pLocation;

    AdUtils adUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The date/time settings layout is reused here; initViews replaces its labels with the GPS
        // ones.
        View view = inflater.inflate(R.layout.fragment_date_time_settings, container, false);
        adUtils = new AdUtils(getActivity());
        // mainActivity stays null under any other host, and the purchase handlers and dialogs
        // dereference it.
        if (getActivity() instanceof MainActivity)
            mainActivity = ((MainActivity) getActivity());

        // The default of true means that with nothing saved the current-location text is used, and
        // it is empty when no address has been stored yet.
        if (PrefsUtils.getBoolean(getActivity(), "CurrentLocationSelected", true))
            location = PrefsUtils.getString(getActivity(), "CurrentLocation", "");
        else
            location = PrefsUtils.getString(getActivity(), "CustomLocation", "");

        isGpsStampEnabled = PrefsUtils.getBoolean(getActivity(), "LocationStampEnabled", false);

        isArea = PrefsUtils.getBoolean(getActivity(), "AreaSelected", false);
        isCity = PrefsUtils.getBoolean(getActivity(), "CitySelected", true);
        isState = PrefsUtils.getBoolean(getActivity(), "StateSelected", false);
        isCountry = PrefsUtils.getBoolean(getActivity(), "CountrySelected", false);

        // The fragment passes itself as the LocationResult, so fixes come back to gotLocation.
        locationProvider = new LocationProvider(getActivity(), this);

        // initViews needs location and the flags already loaded. bindClickEvent must run after it,
        // because it overwrites the listener on llStampColor and is the only place llFontFormat
        // gets one.
        initViews(view);

        bindClickEvent();

        return view;
    }

    private void initViews(View view) {
        switchStamp = view.findViewById(R.id.switchStamp);
        // The listener is attached before setChecked, so restoring a saved value that differs from
        // the layout's state fires onCheckedChanged. That rewrites the same pref, logs an event
        // and may request location.
        switchStamp.setOnCheckedChangeListener(this);
        switchStamp.setChecked(isGpsStampEnabled);

        txtDateFormatLabel = view.findViewById(R.id.txtDateFormatLabel);

        switchStamp.setText(R.string.gps_stamp);
        txtDateFormatLabel.setText(R.string.gps_format);

        llStampColor = view.findViewById(R.id.llStampColor);
        // This listener is replaced in bindClickEvent, so color clicks skip the interstitial and
        // go through the purchase flow.
        llStampColor.setOnClickListener(this);

        imgSelectedColor = view.findViewById(R.id.imgSelectedColor);
        // The literal is the fallback used until a color has been saved under LocationStampColor.
        locationStampColor = PrefsUtils.getInt(getActivity(), "LocationStampColor", Color.parseColor("#FADC4F"));

        imgSelectedColor.setBackgroundColor(locationStampColor);

        view.findViewById(R.id.llDateFormat).setOnClickListener(this);

        txtDateFormat = view.findViewById(R.id.txtDateFormat);
        txtDateFormat.setText(location);

        llFontSize = view.findViewById(R.id.llFontSize);
        llFontSize.setOnClickListener(this);
        txtFontSize = view.findViewById(R.id.txtFontSize);
        txtFontSize.setText(String.valueOf(PrefsUtils.getInt(getActivity(), "LocationFontSize", Global.DEFAULT_FONT_SIZE)));

        llFontFormat = view.findViewById(R.id.llFontFormat);
        txtFontFormat = view.findViewById(R.id.txtFontFormat);
        String typeface = PrefsUtils.getString(getActivity(), "LocationFontFormat", "OpenSans-Regular.ttf");
        CommonUtilities.setTypeFace(getActivity(), typeface, txtFontFormat);
        // The font-format row previews the location text itself in the selected typeface, so both
        // rows show the same string.
        txtFontFormat.setText(location);
        imgGetMoreFont = view.findViewById(R.id.imgGetMoreFont);
        imgGetMoreFont.setOnClickListener(this);
        view.findViewById(R.id.llStampPosition).setOnClickListener(this);
    }

    private void bindClickEvent() {

        // Both handlers act only inside onPurchaseDone, so the picker and the font dialog open
        // only after startPurchase reports completion.
        llStampColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.inAppPurchase.startPurchase(true, new PurchaseListener() {
                    @Override
                    public void onPurchaseDone() {
                        Answers.getInstance().logCustom(new CustomEvent("TimeStamp Color"));
                        // The purchase callback can arrive after the activity has started
                        // finishing; in that case no dialog transaction is committed.
                        if (!mainActivity.isFinishing()) {
                            RateThisApp.onCreate(mainActivity);
                            showColorPickerDialog();
                        }
                    }
                });
            }
        });

        llFontFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.inAppPurchase.startPurchase(true, new PurchaseListener() {
                    @Override
                    public void onPurchaseDone() {
                        Answers.getInstance().logCustom(new CustomEvent("Location Stamp font format"));
                        String typeface =
                                PrefsUtils.getString(mainActivity, "LocationFontFormat",
                                        "OpenSans-Regular.ttf");
                        // The dialog previews the current location text, starting from the
                        // typeface saved under LocationFontFormat.
                        new FontFormatSelectionDialog(mainActivity, location, typeface, fontFormatSelectListener)
                                .show();

                    }
                });
            }
        });

    }

    /**
     * Saves the chosen font file name and reapplies it to the preview. The selected object must be
     * a String, or the cast throws.
     */
    ItemSelectListener fontFormatSelectListener = new ItemSelectListener() {
        @Override
        public void onSelect(int pos, Object object) {
            String strFontFormat = (String) object;
            PrefsUtils.putString(mainActivity, "LocationFontFormat", strFontFormat);
            CommonUtilities.setTypeFace(mainActivity, strFontFormat, txtFontFormat);
        }
    };

    /**
     * Opens a custom picker with presets off and the alpha slider on, starting from
     * locationStampColor. It is added through the activity's framework fragment manager, and
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    public void showColorPickerDialog() {
        ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setAllowPresets(false)
                .setColor(locationStampColor)
                .setShowAlphaSlider(true)
                .create();
        FragmentTransaction fragmentTransaction = mainActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(colorPickerDialog, null);
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    public void onClick(final View v) {
        // Each row routed here waits for the interstitial to report closing before its action
        // runs.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                clickedView(v);
            }
        });
    }

    private void clickedView(View v) {
        // The host is looked up again because this runs later, after the ad closes.
        if (getActivity() instanceof MainActivity)
            mainActivity = ((MainActivity) getActivity());
        RateThisApp.onCreate(getActivity());
        int i = v.getId();
        if (i == R.id.imgGetMoreFont) {
            Answers.getInstance().logCustom(new CustomEvent("Location Stamp more font"));
            Intent intent = new Intent(mainActivity, AddFontFormat.class);
            startActivity(intent);

        } else if (i == R.id.llDateFormat) {// location format
            Answers.getInstance().logCustom(new CustomEvent("Location Stamp value"));
            processGpsFormat();

        } else if (i == R.id.llFontSize) {
            Answers.getInstance().logCustom(new CustomEvent("Location Stamp font size"));
            int selectedFontSize = PrefsUtils.getInt(mainActivity, "LocationFontSize", Global.DEFAULT_FONT_SIZE);
            new FontSizeSelectionDialog(mainActivity, fontSizeSelectListener, selectedFontSize).show();

        } else if (i == R.id.llStampPosition) {
            Answers.getInstance().logCustom(new CustomEvent("Location Stamp position"));
            Intent intent = new Intent(mainActivity, StampPositionActivity.class);
            // The extra tells StampPositionActivity which stamp it is positioning.
            intent.putExtra("AdjustStampType", Global.TAG_ADJUST_LOCATION_STAMP);
            startActivity(intent);
        }
    }

    private void processGpsFormat() {

        // Each call inflates a fresh dialog view and repoints the txtCurrentLocation and pLocation
        // fields at it, so later async results update the newest dialog.
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.gps_format_dialog, null);
        txtCurrentLocation = view.findViewById(R.id.txtCurrentLocation);
        final RadioButton rbCurrentLocation = view.findViewById(R.id.rbCurrentLocation);
        final CheckBox cbArea = view.findViewById(R.id.cbArea);
        final CheckBox cbCity = view.findViewById(R.id.cbCity);
        final CheckBox cbState = view.findViewById(R.id.cbState);

        final CheckBox cbCountry = view.findViewById(R.id.cbCountry);


        final RadioButton rbCustomLocation = view.findViewById(R.id.rbCustomLocation);
        final EditText edtCustomLocation = view.findViewById(R.id.edtCustomLocation);

        pLocation = view.findViewById(R.id.pLocation);

        boolean isCurrentLocationSelected = PrefsUtils.getBoolean(mainActivity, "CurrentLocationSelected", true);
        if (isCurrentLocationSelected) {
            // When the permission is already held, the fix is fetched at once; otherwise
            // onRequestPermissionsResult fetches it after the grant.
            if (AndroidUtils.requestRuntimePermission(LocationStampFragment.this, "Allow App to use GPS to get your current location.", new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Global.LOCATION_REQUEST_CODE, null)) {
                fetchLocation();
            }
        }

        // Reloading here drops checkbox changes from an earlier dialog that was never confirmed.
        isArea = PrefsUtils.getBoolean(mainActivity, "AreaSelected", false);
        isCity = PrefsUtils.getBoolean(mainActivity, "CitySelected", true);
        isState = PrefsUtils.getBoolean(mainActivity, "StateSelected", false);
        isCountry = PrefsUtils.getBoolean(mainActivity, "CountrySelected", false);


        // Shared by the four checkboxes and the current-location radio. It copies the checkbox
        // states into the fields, then re-geocodes the known fix or asks for a new one. Example:
        // with a fix of 12.9, 77.6, ticking Country runs GetAddress with isCountry true, and the
        // result replaces txtCurrentLocation.
        View.OnClickListener locationSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isArea = cbArea.isChecked();
                isCity = cbCity.isChecked();
                isState = cbState.isChecked();
                isCountry = cbCountry.isChecked();


                if (lat != 0 && lng != 0)
                    new GetAddress().execute(lat, lng);
                else {
                    if (AndroidUtils.requestRuntimePermission(LocationStampFragment.this, "Allow App to use GPS to get your current location.", new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Global.LOCATION_REQUEST_CODE, null)) {
                        fetchLocation();
                    }
                }
            }
        };

        cbArea.setOnClickListener(locationSelectListener);
        cbCity.setOnClickListener(locationSelectListener);
        cbState.setOnClickListener(locationSelectListener);
        cbCountry.setOnClickListener(locationSelectListener);

        // The custom-location radio gets no listener, so choosing it starts no geocoding.
        rbCurrentLocation.setOnClickListener(locationSelectListener);


        if (PrefsUtils.containsKey(mainActivity, "CurrentLocation"))
            txtCurrentLocation.setText(PrefsUtils.getString(mainActivity, "CurrentLocation", ""));

        if (PrefsUtils.containsKey(mainActivity, "CustomLocation")) {
            edtCustomLocation.setText(PrefsUtils.getString(mainActivity, "CustomLocation", ""));
            // Places the cursor after the restored custom text.
            edtCustomLocation.setSelection(edtCustomLocation.getText().length());

        }
        cbArea.setChecked(isArea);
        cbCity.setChecked(isCity);
        cbState.setChecked(isState);

        cbCountry.setChecked(isCountry);

        // Both radios are set explicitly from the saved mode rather than relying on the layout's
        // defaults.
        if (isCurrentLocationSelected) {
            rbCurrentLocation.setChecked(true);
            rbCustomLocation.setChecked(false);
        } else {
            rbCurrentLocation.setChecked(false);
            rbCustomLocation.setChecked(true);
        }

        // Confirm handler. The four address-part choices are saved before validation, whichever
        // mode is chosen and even when the text turns out empty. dismiss and the mode and text
        // prefs are written only for non-empty text; otherwise a toast or a field error is shown.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PrefsUtils.putBoolean(mainActivity, "AreaSelected", cbArea.isChecked());
                PrefsUtils.putBoolean(mainActivity, "CitySelected", cbCity.isChecked());
                PrefsUtils.putBoolean(mainActivity, "StateSelected", cbState.isChecked());
                PrefsUtils.putBoolean(mainActivity, "CountrySelected", cbCountry.isChecked());

                if (rbCurrentLocation.isChecked()) {
                    // The text is taken from the dialog, so a freshly geocoded address is what
                    // gets saved, not the earlier CurrentLocation value.
                    String currentLocation = txtCurrentLocation.getText() != null ? txtCurrentLocation.getText().toString() : "";
                    if (TextUtils.isEmpty(currentLocation)) {
                        Toast.makeText(mainActivity, R.string.current_location_not_found, Toast.LENGTH_LONG).show();
                    } else {
                        dialog.dismiss();
                        PrefsUtils.putBoolean(mainActivity, "CurrentLocationSelected", true);
                        txtDateFormat.setText(currentLocation);
                        txtFontFormat.setText(currentLocation);
                        location = currentLocation;
                        PrefsUtils.putString(mainActivity, "CurrentLocation", currentLocation);
                    }
                } else {
                    String customLocation = edtCustomLocation.getText() != null ? edtCustomLocation.getText().toString() : "";
                    if (TextUtils.isEmpty(customLocation)) {
                        edtCustomLocation.setError(getString(R.string.please_enter_location));
                    } else {
                        dialog.dismiss();
                        PrefsUtils.putBoolean(mainActivity, "CurrentLocationSelected", false);
                        txtDateFormat.setText(customLocation);
                        txtFontFormat.setText(customLocation);
                        location = customLocation;
                        PrefsUtils.putString(mainActivity, "CustomLocation", customLocation);
                    }
                }
            }
        };
        DialogFactory.showCustomAlertDialog(mainActivity, view, R.string.select_gps_format, -1, -1, onClickListener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle, on or off, decrements the ad counter.
        adUtils.decreaseCount();
        RateThisApp.onCreate(getActivity());

        // 1. set gps stamp true/false
        PrefsUtils.putBoolean(getActivity(),
                "LocationStampEnabled", isChecked);
        Answers.getInstance().logCustom(new CustomEvent("Location Enable changed")
                .putCustomAttribute("Enabled", isChecked ? 1 : 0));
        // Only enabling in current-location mode starts a fix. If no dialog has been opened yet,
        // GetAddress then saves the address only when location is empty.
        if (isChecked && locationProvider != null) {
            boolean isCurrentLocationSelected = PrefsUtils.getBoolean(getActivity(), "CurrentLocationSelected", true);
            if (isCurrentLocationSelected) {
                if (AndroidUtils.requestRuntimePermission(LocationStampFragment.this, "Allow App to use GPS to get your current location.", new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Global.LOCATION_REQUEST_CODE, null)) {
                    locationProvider.getCurrentLocation();
                }
            }
        }
    }

    /**
     * Only recolors the swatch, finding it lazily through getView when the field is unset; it
     * writes no preference.
     */
    public void onColorSelected(int dialogId, @ColorInt int color) {
        if (imgSelectedColor == null && getView() != null)
            imgSelectedColor = getView().findViewById(R.id.imgSelectedColor);
        if (imgSelectedColor != null)
            imgSelectedColor.setBackgroundColor(color);
    }


    /**
     * Reverse-geocodes a latitude/longitude pair off the main thread using the four flags as they
     * stand when it runs. It returns null when there is no MainActivity or no network.
     */
    public class GetAddress extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            if (mainActivity != null) {
                if (CommonUtilities.isNetworkAvailable(mainActivity))
                    return CommonUtilities.getAddressFromLocation(mainActivity, params[0], params[1],
                            isArea, isCity, isState, isCountry);
                else return null;

            } else return null;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // The spinner is hidden whatever the outcome.
            if (pLocation != null)
                pLocation.setVisibility(View.GONE);
            // Once any dialog has been opened, the address only updates that dialog's text, even
            // after it is closed. Before that, it is stored and shown only when no location exists
            // yet. For example, on the first enable with an empty location the address becomes
            // CurrentLocation, and later fixes leave it unchanged.
            if (address != null) {
                if (txtCurrentLocation != null) {
                    txtCurrentLocation.setText(address);
                } else if (TextUtils.isEmpty(location)) {
                    location = address;
                    PrefsUtils.putString(mainActivity, "CurrentLocation", location);

                    if (txtDateFormat != null && txtFontFormat != null) {
                        txtDateFormat.setText(address);
                        txtFontFormat.setText(address);
                    }
                }
            } else {
                // A null result from getAddressFromLocation produces this same network toast.
                if (mainActivity != null)
                    Toast.makeText(mainActivity, "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void gotLocation(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            new GetAddress().execute(lat, lng);

        }

        if (pLocation != null) {
            pLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike fetchLocation, this overload requests the fix without showing the spinner.
     */
    public void onRequestPermissionsResult() {
        if (locationProvider != null)
            locationProvider.getCurrentLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's location request code is handled. The null check on
        // locationProvider guards fetchLocation, which dereferences it.
        if (requestCode == Global.LOCATION_REQUEST_CODE) {
            // An empty array means the request was cancelled, and nothing is fetched.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (locationProvider != null)
                    fetchLocation();
            }
        }
    }

    /**
     * Asks for a fix, with the permission held. The spinner is shown only while a fix is on its
     * way, that is when the provider reports that it can get a location; it is hidden again in
     * gotLocation and in GetAddress.onPostExecute. A refused permission therefore leaves it hidden.
     */
    private void fetchLocation() {
        if (locationProvider.canGetLocation() && pLocation != null) {
            pLocation.setVisibility(View.VISIBLE);
        }
        locationProvider.getCurrentLocation();
    }

    /**
     * Saves and displays the picked size; the position argument is not used.
     */
    FontSizeSelectListener fontSizeSelectListener = new FontSizeSelectListener() {
        @Override
        public void onSelect(int pos, int size) {
            PrefsUtils.putInt(mainActivity, "LocationFontSize", size);
            txtFontSize.setText(String.valueOf(size));
        }
    };


}
