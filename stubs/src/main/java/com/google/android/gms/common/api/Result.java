/*
 * Stand-in for Google Play services' Result (play-services-base), with only what the app calls.
 */
package com.google.android.gms.common.api;

/**
 * The result of a Play services call, which carries its status.
 */
public interface Result {

    Status getStatus();
}
