/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base), with only what the
 * app calls. The stand-in is always there, so it always reports success and never shows a dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Availability checks for Play services.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Returns whether an error dialog was shown: never, as there is no error to resolve.
     */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
