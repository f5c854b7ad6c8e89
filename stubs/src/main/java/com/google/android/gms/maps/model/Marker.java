/*
 * Stand-in for Google Maps' Marker (play-services-maps), with only what the app calls. A marker
 * lives in its map's in-memory list; the constructor is the stand-in map's own wiring.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map.
 */
public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final List<Marker> markers;

    /**
     * Made by GoogleMap.addMarker; markers is the map's list, which remove() takes it out of.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        this.id = id;
        position = options.position;
        title = options.title;
        icon = options.icon;
        this.markers = markers;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
    }
}
