/*
 * Stand-in for Google Play services' LocationSettingsResult (play-services-location): the result
 * type of SettingsApi.checkLocationSettings.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The outcome of a location settings check.
 */
public final class LocationSettingsResult implements Result {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
