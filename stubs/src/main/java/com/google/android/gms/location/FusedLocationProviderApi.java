/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), the type of
 * LocationServices.FusedLocationApi, with only what the app calls. Fixes come the way
 * FusedLocationProviderClient's do.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.function.Consumer;

/**
 * Fused location updates for a connected GoogleApiClient, delivered to a LocationListener.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        new FusedLocationProviderClient(client.getContext()).requestUpdates(request, listener, null,
                new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        listener.onLocationChanged(location);
                    }
                });
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        new FusedLocationProviderClient(client.getContext()).removeUpdates(listener);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
