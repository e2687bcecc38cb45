/*
 * Reports whether a location source is switched on and asks for one fix from it, delivered later
 * through the LocationResult callback. Both public methods go through getEnabledProvider, which
 * checks the providers afresh on each call, so a user who turns GPS on between calls is seen at
 * once. getCurrentLocation returns at once and the location arrives later on the main thread. When
 * permission or a provider is missing, no callback comes at all, so callers must not wait for one.
 */
package com.map.automaticphotostamp.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.map.automaticphotostamp.interfaces.LocationResult;

/**
 * Asks the LocationManager for a single fix (GPS preferred, else network) and hands it to the
 * LocationResult on the main thread.
 */
public class LocationProvider {
    private final Context context;
    private final LocationResult locationResult;
    private final LocationManager locationManager;

    public LocationProvider(Context context, LocationResult locationResult) {
        this.context = context;
        this.locationResult = locationResult;
        // getSystemService can return null, which is why getEnabledProvider checks for a missing
        // manager.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean canGetLocation() {
        return getEnabledProvider() != null;
    }

    private String getEnabledProvider() {
        // Without a manager there is no provider, so canGetLocation is false and
        // getCurrentLocation returns quietly.
        if (locationManager == null) return null;
        // GPS is tried first, so it wins when both are on; with GPS off and network on, the
        // network provider is returned.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        return null;
    }

    /**
     * Does nothing without ACCESS_FINE_LOCATION or an enabled provider.
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation() {
        String provider = getEnabledProvider();
        if (provider == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // requestSingleUpdate delivers at most one fix. Passing the main looper runs the listener
        // on the main thread whichever thread made the request.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationResult.gotLocation(location);
            }

            // Abstract before API 30, so kept for older devices.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Provider on/off changes are ignored; a request is only made while getEnabledProvider
            // finds one.
            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
