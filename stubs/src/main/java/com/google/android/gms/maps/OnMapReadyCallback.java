/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps).
 */
package com.google.android.gms.maps;

/**
 * Receives the map of SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
