/*
 * Stand-in for Google Play services' Task (play-services-tasks), with only what the app calls. The
 * stand-in's tasks have succeeded when they are made; success listeners are called on the main
 * looper, as the library's are.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an asynchronous Play services call.
 */
public final class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
