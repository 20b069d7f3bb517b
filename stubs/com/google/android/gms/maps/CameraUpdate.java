/*
 * Stand-in for the Google Maps CameraUpdate of Google Play services: the camera position that
 * GoogleMap.moveCamera or animateCamera moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
