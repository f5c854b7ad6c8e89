/*
 * Stand-in for Google Play services' LocationCallback (play-services-location), with only what the
 * app overrides.
 */
package com.google.android.gms.location;

/**
 * Receives the fixes of a FusedLocationProviderClient request.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
