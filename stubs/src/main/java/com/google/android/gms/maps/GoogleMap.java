/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), with only what the app calls. It draws
 * nothing: it keeps its markers, polylines and camera in memory. Its my-location layer takes its
 * fixes from the stand-in fused location provider, that is from the device's LocationManager, and
 * hands each to the my-location listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment.
 */
public final class GoogleMap {

    private final FusedLocationProviderClient locationClient;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final LocationCallback myLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            myLocation = result.getLastLocation();
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(myLocation);
            }
        }
    };
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private int markerCount;

    GoogleMap(Context context) {
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Removes every marker and polyline.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /**
     * Nothing is drawn, so the camera is where the animation would end at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /**
     * Turns the my-location layer on or off; while on, it follows the device's fixes.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            locationClient.requestLocationUpdates(LocationRequest.create(), myLocationCallback, Looper.getMainLooper());
        } else {
            locationClient.removeLocationUpdates(myLocationCallback);
            myLocation = null;
        }
    }

    /**
     * The my-location layer's latest fix; null while the layer is off or has no fix yet.
     */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Info windows are never drawn, so the listener is kept but never called.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Told each time the my-location layer gets a fix.
     */
    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }

    /**
     * Told when a marker's info window is tapped.
     */
    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }
}
