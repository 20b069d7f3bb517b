/*
 * Stand-in for the Google Maps Marker of Google Play services: a marker the map stand-in keeps
 * (and does not draw) until the map is cleared.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which keeps it. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon it was made with: null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }
}
