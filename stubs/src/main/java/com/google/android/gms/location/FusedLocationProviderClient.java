/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location), with
 * only what the app calls. The fused fixes come from the device's android.location.LocationManager
 * (under Robolectric, what a run or test sets through ShadowLocationManager): a request first gets
 * the latest known fix, if there is one, then every fix the passive provider reports, which sees
 * the fixes of all providers. Requests are kept per process, as Play services keeps them, under
 * the callback or listener the app registered.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The fused location provider: last location and location updates.
 */
public final class FusedLocationProviderClient {

    private static final Map<Object, Relay> relays = Collections.synchronizedMap(new IdentityHashMap<Object, Relay>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The latest fix any provider knows, or null; the task's listeners get it on the main looper.
     */
    public Task<Location> getLastLocation() {
        return new Task<>(lastKnownLocation());
    }

    /**
     * Sends fixes to the callback on the given looper (the calling thread's when null) until
     * removed or until the request's number of updates is reached.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        requestUpdates(request, callback, looper, new Consumer<Location>() {
            @Override
            public void accept(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        });
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeUpdates(callback);
        return new Task<>(null);
    }

    /**
     * Registers receiver under key, replacing what key had; shared with FusedLocationProviderApi.
     */
    void requestUpdates(LocationRequest request, Object key, Looper looper, Consumer<Location> receiver) {
        removeUpdates(key);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        final Relay relay = new Relay(key, request.numUpdates, receiver);
        relays.put(key, relay);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, relay, looper);
        final Location last = lastKnownLocation();
        if (last != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    relay.onLocationChanged(last);
                }
            });
        }
    }

    void removeUpdates(Object key) {
        Relay relay = relays.remove(key);
        if (relay != null) {
            locationManager.removeUpdates(relay);
        }
    }

    private Location lastKnownLocation() {
        Location latest = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return latest;
    }

    /**
     * Passes the LocationManager's fixes for one registration on, counting them against the
     * request's number of updates.
     */
    private final class Relay implements android.location.LocationListener {

        private final Object key;
        private final Consumer<Location> receiver;
        private int remaining;

        Relay(Object key, int numUpdates, Consumer<Location> receiver) {
            this.key = key;
            this.receiver = receiver;
            remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (relays.get(key) != this) {
                return;
            }
            if (--remaining <= 0) {
                removeUpdates(key);
            }
            receiver.accept(location);
        }
    }
}
