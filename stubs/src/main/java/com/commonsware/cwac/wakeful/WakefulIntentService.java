/*
 * Stand-in for CommonsWare's WakefulIntentService (cwac-wakeful; not served): an IntentService that
 * hands each intent to doWakefulWork. It holds no wake lock.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs one piece of work per intent on the service's worker thread.
 */
public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        doWakefulWork(intent);
    }
}
