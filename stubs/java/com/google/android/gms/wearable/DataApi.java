/*
 * Stand-in for Google Play services' Wearable Data Layer (not served). Phone and watch run in
 * one application here, so the layer is one store of items by address for that application: a
 * put that changes an item, or a delete, is handed to the registered listeners and to the app's
 * WearableListenerService, which is bound for it as the manifest declares it.
 */
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
    }

    private static final class Layer {
        final Map<Uri, DataItem> items = new LinkedHashMap<Uri, DataItem>();
        final List<DataListener> listeners = new ArrayList<DataListener>();
    }

    private final Map<Context, Layer> layers = new WeakHashMap<Context, Layer>();

    DataApi() {
    }

    private Layer layer(GoogleApiClient client) {
        Context application = client.getContext().getApplicationContext();
        Layer layer = layers.get(application);
        if (layer == null) {
            layer = new Layer();
            layers.put(application, layer);
        }
        return layer;
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        layer(client).listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        layer(client).listeners.remove(listener);
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        return new PendingResult<DataItemBuffer>(client, new Callable<DataItemBuffer>() {
            @Override
            public DataItemBuffer call() {
                return new DataItemBuffer(new ArrayList<DataItem>(layer(client).items.values()));
            }
        });
    }

    public PendingResult<DataItemResult> putDataItem(final GoogleApiClient client, final PutDataRequest request) {
        return new PendingResult<DataItemResult>(client, new Callable<DataItemResult>() {
            @Override
            public DataItemResult call() {
                DataItem item = new DataItem(request.getUri(), request.dataMap);
                DataItem old = layer(client).items.put(item.getUri(), item);
                // As on the real layer, putting the same content again is no change.
                if (old == null || !old.dataMap.equals(item.dataMap)) {
                    dispatch(client, new DataEvent(DataEvent.TYPE_CHANGED, item));
                }
                // The result carries only a status; the real DataItemResult also gives the stored
                // item.
                return new DataItemResult() {
                    @Override
                    public Status getStatus() {
                        return Status.SUCCESS;
                    }
                };
            }
        });
    }

    /** Deletes the item at the uri's path, of any node when the uri names none. */
    public PendingResult<Status> deleteDataItems(final GoogleApiClient client, final Uri uri) {
        return new PendingResult<Status>(client, new Callable<Status>() {
            @Override
            public Status call() {
                for (Iterator<DataItem> it = layer(client).items.values().iterator(); it.hasNext(); ) {
                    DataItem item = it.next();
                    boolean sameNode = uri.getAuthority() == null || uri.getAuthority().equals(item.getUri().getAuthority());
                    if (sameNode && item.getUri().getPath().equals(uri.getPath())) {
                        it.remove();
                        dispatch(client, new DataEvent(DataEvent.TYPE_DELETED, item));
                    }
                }
                return Status.SUCCESS;
            }
        });
    }

    private void dispatch(GoogleApiClient client, final DataEvent event) {
        for (DataListener listener : new ArrayList<DataListener>(layer(client).listeners)) {
            listener.onDataChanged(new DataEventBuffer(event));
        }
        final Context app = client.getContext().getApplicationContext();
        Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, 0)) {
            Intent service = new Intent(bind).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            app.bindService(service, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // onServiceConnected runs on the main thread, so the service's onDataChanged
                    // does too here; the real layer calls it on a background thread.
                    if (binder instanceof WearableListenerService.ListenerBinder) {
                        ((WearableListenerService.ListenerBinder) binder).service().onDataChanged(new DataEventBuffer(event));
                    }
                    app.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }
}
