/*
 * Stand-in for Google Play services' PendingResult (not served). The work runs on the main
 * looper once its client is connected; the result goes to the callback set on it, whenever that
 * is set.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;

public class PendingResult<R> {
    private R result;
    private ResultCallback<? super R> callback;

    public PendingResult(GoogleApiClient client, final Callable<R> work) {
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    result = work.call();
                } catch (Exception e) {
                    // Failing work throws on the main looper here; the library would deliver a
                    // failure Status instead.
                    throw new IllegalStateException(e);
                }
                deliver();
            }
        });
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (result != null && callback != null) {
            ResultCallback<? super R> target = callback;
            callback = null;
            target.onResult(result);
        }
    }
}
