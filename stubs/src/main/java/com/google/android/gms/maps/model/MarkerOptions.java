/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps), with only what the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * What a marker added to the map shows.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
