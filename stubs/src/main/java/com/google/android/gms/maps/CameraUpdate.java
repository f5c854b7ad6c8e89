/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps): where a camera move takes the
 * stand-in map's in-memory camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move, made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final LatLng target;
    /** The new zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
