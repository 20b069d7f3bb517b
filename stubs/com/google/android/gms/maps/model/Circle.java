/*
 * Stand-in for the Google Maps Circle of Google Play services: a circle the map stand-in keeps
 * (and does not draw) until the map is cleared.
 */
package com.google.android.gms.maps.model;

public final class Circle {
}
