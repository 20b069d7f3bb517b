/*
 * Stand-in for the Api type of Google Play services: names a service that GoogleApiClient.Builder
 * adds (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
