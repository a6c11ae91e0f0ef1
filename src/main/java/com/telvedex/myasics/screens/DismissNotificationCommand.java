/*
 * Removes notification entries from the wearable data layer in one asynchronous chain. execute
 * connects the client, onConnected lists every data item, the result callback deletes each
 * matching item, and the client disconnects once the last delete reports back. The client is built
 * once per command and is shared by all these callbacks. Nothing runs until execute is called.
 */
package com.telvedex.myasics.screens;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

/**
 * Syncs a dismissed pace or goal notification: deletes the phone's notification item from the
 * data layer. The state item, which the phone puts on the same "/wear" path, stays.
 */
public class DismissNotificationCommand implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built with the Wearable API and this object as both connection listeners, so a successful
     * connect leads to onConnected.
     */
    private final GoogleApiClient mGoogleApiClient;

    public DismissNotificationCommand(android.content.Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
    }

    public void execute() {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The whole item list is fetched and filtered here, because no delete is done by path
        // alone.
        Wearable.DataApi.getDataItems(mGoogleApiClient).setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                PendingResult<Status> lastDelete = null;
                for (DataItem dataItem : dataItems) {
                    // The path must be exactly "/wear", so items under deeper paths are kept. At
                    // that path, only items whose "action" string is "notification" are deleted;
                    // an item with another action or no action stays.
                    if (dataItem.getUri().getPath().equals("/wear")
                            && "notification".equals(DataMapItem.fromDataItem(dataItem).getDataMap().getString("action"))) {
                        // Only the latest pending delete is kept; the earlier ones are not waited
                        // on individually.
                        lastDelete = Wearable.DataApi.deleteDataItems(mGoogleApiClient, dataItem.getUri());
                    }
                }
                // The buffer is released only after the loop, because the items and their URIs are
                // backed by it.
                dataItems.release();
                // Disconnecting cancels calls not yet done, so it waits for the last delete.
                if (lastDelete == null) {
                    mGoogleApiClient.disconnect();
                } else {
                    lastDelete.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            mGoogleApiClient.disconnect();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
