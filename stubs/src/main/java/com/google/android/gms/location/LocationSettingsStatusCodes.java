/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes (play-services-location), with
 * only the codes the app reads.
 */
package com.google.android.gms.location;

/**
 * Status codes of a location settings check.
 */
public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
