/*
 * Stand-in for Google Play services' Status (play-services-base), with only what the app calls. The
 * stand-in's statuses never carry a resolution.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * The status code of a Play services call.
 */
public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /**
     * Starts the resolution of this status, when it has one. The stand-in's statuses have none, so
     * nothing is started, as the library does for a status without a resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
