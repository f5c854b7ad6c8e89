/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), with only what the app
 * uses. The stand-in client never fails to connect, so no instance is ever made.
 */
package com.google.android.gms.common;

/**
 * The outcome of a Play services connection; here only the success code.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
