/*
 * Stand-in for Google Play services' LocationListener (play-services-location).
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes of a FusedLocationApi request.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
