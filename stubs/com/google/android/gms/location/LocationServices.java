/*
 * Stand-in for LocationServices of Google Play services: the fused location provider is replaced
 * by the phone's own GPS. FusedLocationApi.requestLocationUpdates hands each fix of Android's
 * LocationManager (GPS_PROVIDER) to the listener on the main looper, until removeLocationUpdates.
 * In a Robolectric test, shadowOf(locationManager).simulateLocation(location) feeds the fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        // The GPS listener that forwards to each registered fused listener.
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            forwarders.put(listener, forwarder);
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    forwarder, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
