/*
 * Stand-in for Google Play services' OnSuccessListener (play-services-tasks).
 */
package com.google.android.gms.tasks;

/**
 * Receives the result of a Task that succeeded.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
