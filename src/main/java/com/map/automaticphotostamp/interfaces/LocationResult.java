/*
 * Callback through which a location lookup hands back the Location it found.
 */
package com.map.automaticphotostamp.interfaces;

import android.location.Location;

public interface LocationResult {
    /**
     * Retrieve location callback
     *
     */
    void gotLocation(Location location);
}
