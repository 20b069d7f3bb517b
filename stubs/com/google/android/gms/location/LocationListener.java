/*
 * Stand-in for the LocationListener of the fused location provider in Google Play services.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
