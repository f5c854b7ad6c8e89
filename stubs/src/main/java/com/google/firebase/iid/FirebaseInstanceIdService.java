/*
 * Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid; no served version still holds
 * it): a plain Service base class. There are no instance-id token refreshes here.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that would be told about instance-id token refreshes.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
