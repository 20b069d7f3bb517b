/*
 * Stand-in for the Google Maps UiSettings of Google Play services. The map stand-in draws no
 * controls and takes no gestures, so these settings change nothing.
 */
package com.google.android.gms.maps;

public class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
