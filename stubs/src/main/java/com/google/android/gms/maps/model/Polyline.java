/*
 * Stand-in for Google Maps' Polyline (play-services-maps), with only what the app calls. The
 * constructor is the stand-in map's own wiring.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on the map.
 */
public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean geodesic;

    /**
     * Made by GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }
}
