/*
 * Stand-in for Google Play services' PendingResult (play-services-base), with only what the app
 * calls. The stand-in's results are known at once; the callback still arrives later, on the looper
 * of the thread that sets it (the main looper when that thread has none), as the library's does.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is handed to a callback.
 */
public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
