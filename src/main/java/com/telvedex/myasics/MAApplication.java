package com.telvedex.myasics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.LocationService;
import com.zallavex.structure.wear.WearService;

/**
 * The application of the newer phone app. It extends the older app's AsicsApplication, so the
 * older code's AsicsApplication casts still hold, and it owns the one SharedWorker that every
 * screen and service reads as ((MAApplication) getApplicationContext()).sharedWorker.
 */
public class MAApplication extends AsicsApplication {

    public SharedWorker sharedWorker;

    /** Hands the bound location service to the shared worker, which listens to its fixes and timer. */
    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocationService.LocationServiceBinder) {
                LocationService service = ((LocationService.LocationServiceBinder) binder).getService();
                service.addListener(sharedWorker);
                sharedWorker.locationService = service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sharedWorker.locationService = null;
        }
    };

    private ServiceConnection wearServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof WearService.WearServiceBinder) {
                sharedWorker.wearService = ((WearService.WearServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sharedWorker.wearService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The services read sharedWorker when they are created, so it exists before they start.
        sharedWorker = new SharedWorker(getApplicationContext());
        sharedWorker.readFromDisk();

        // Both run for the life of the app: started, so they outlive the screens, and bound, so
        // the shared worker can reach them.
        Intent locationServiceIntent = new Intent(this, LocationService.class);
        startService(locationServiceIntent);
        bindService(locationServiceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);

        Intent wearServiceIntent = new Intent(this, WearService.class);
        startService(wearServiceIntent);
        bindService(wearServiceIntent, wearServiceConnection, Context.BIND_AUTO_CREATE);

        sharedWorker.getMyRoot();
    }
}
