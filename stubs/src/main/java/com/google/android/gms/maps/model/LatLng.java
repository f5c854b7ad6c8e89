/*
 * Stand-in for Google Maps' LatLng (play-services-maps), with only what the app uses. Serializable,
 * as the app puts lists of them in intent extras with putSerializable.
 */
package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * A point on the earth, in degrees.
 */
public final class LatLng implements Serializable {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
