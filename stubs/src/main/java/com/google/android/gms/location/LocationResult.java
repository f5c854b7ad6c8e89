/*
 * Stand-in for Google Play services' LocationResult (play-services-location), with only what the
 * app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * The fixes handed to a LocationCallback; the stand-in hands them over one at a time.
 */
public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
