/*
 * Follows the device position through a Google Play services client and publishes each fix in
 * static fields. onCreate builds the client and the request, then starts connecting. Once
 * onConnected runs, and only with fine location granted, fused fixes arrive in onLocationChanged,
 * which writes latitude, longitude and the flag. onDestroy stops the updates and clears the flag,
 * so callers should check canGetLocation before reading the coordinates.
 */
package com.pribelio.schoolbus.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Started service that follows the fused location provider while AddBusRoutes is resumed. The
 * newest fix is kept in static fields, so any instance, such as the one AddBusRoutes builds on
 * "Add Stop", reads the position of the running service.
 */
public class PickParentLocation extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    protected static final String TAG = "KT_HACKS";

    /**
     * Both are 0.0 until the first fix, and they keep the last fix after onDestroy, so only the
     * flag tells whether they are current.
     */
    private static double latitude;
    private static double longitude;
    /**
     * True only once a fix has arrived, and false again after the service stops.
     */
    private static boolean canGetLocation = false;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Half of the 5000 ms interval, so 2500 ms: the provider may hand over fixes this often when
     * they are ready sooner than the regular interval.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;

    public PickParentLocation() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "PickParentLocation: onCreate");
        buildGoogleApiClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // runs onCreate again and so reconnects and re-requests updates.
        return START_STICKY;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "PickParentLocation: Connected to GoogleApiClient");
        // Without the permission no updates are requested and no fix is kept.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        canGetLocation = true;
        Log.i(TAG, "PickParentLocation: latitude:" + latitude + ", longitude:" + longitude);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "PickParentLocation: onConnectionSuspended");
        // Reconnecting leads back to onConnected, which requests the updates anew.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "PickParentLocation: Connection failed: " + connectionResult.getErrorCode());
        // Only the flag is cleared; no reconnect is attempted here, so no further fixes arrive
        // from this client.
        canGetLocation = false;
    }

    /**
     * The request is built before connect() so that mLocationRequest is set by the time
     * onConnected hands it to the provider; the client reports back through this service's own
     * callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mGoogleApiClient.connect();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "PickParentLocation: onDestroy");
        // Unregistering this instance stops later fixes from rewriting the statics once the
        // service is gone; the coordinates stay at their last values.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        canGetLocation = false;
    }
}
