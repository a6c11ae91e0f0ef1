/*
 * Stand-in for Google Play services' WearableListenerService (not served): the service the Data
 * Layer binds, through the manifest's BIND_LISTENER filter, to hand it each change.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    final class ListenerBinder extends Binder {
        WearableListenerService service() {
            return WearableListenerService.this;
        }
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ListenerBinder();
    }
}
