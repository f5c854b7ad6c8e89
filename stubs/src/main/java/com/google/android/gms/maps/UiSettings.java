/*
 * Stand-in for Google Maps' UiSettings (play-services-maps), with only what the app calls. The
 * stand-in map draws no controls; it only keeps the setting.
 */
package com.google.android.gms.maps;

/**
 * The map's on-screen controls.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
