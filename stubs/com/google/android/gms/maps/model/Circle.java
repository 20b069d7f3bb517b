/*
 * Stand-in for the Google Maps Circle of Google Play services: a circle the map stand-in keeps
 * (and does not draw) until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> map;
    private final LatLng center;
    private final double radius;
    private final int fillColor;

    /** Made by GoogleMap.addCircle, which keeps it in the list map. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        map.remove(this);
    }
}
