/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the stand-in map draws nothing,
 * so a descriptor only names its drawable.
 */
package com.google.android.gms.maps.model;

/**
 * A marker icon.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
