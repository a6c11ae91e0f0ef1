/*
 * Stand-in for WebImageView's ImageLoader (not served): downloads images on a thread pool,
 * keeps recent bitmaps in memory and hands them to the waiting WebImageView on the UI thread;
 * views whose download failed are retried when the network comes back.
 */
package com.dalrolio.android.webimageview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 15000;

    private static ExecutorService sExecutor;
    private static Handler sMainHandler;
    private static LruCache<String, Bitmap> sMemory;
    /** Views whose download failed, waiting for connectivity; touched on the UI thread only. */
    private static final Set<WebImageView> sFailed =
            Collections.newSetFromMap(new WeakHashMap<WebImageView, Boolean>());
    private static final Map<Context, BroadcastReceiver> sReceivers =
            new HashMap<Context, BroadcastReceiver>();

    private ImageLoader() {
    }

    /**
     * Sets the loader up and registers, on this context, the receiver that retries failed
     * downloads when connectivity returns. A null executor means a small default thread pool.
     */
    public static synchronized void initialize(Context context, ExecutorService executor) {
        if (executor != null) {
            sExecutor = executor;
        }
        ensureReady();
        if (sReceivers.containsKey(context)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    retryFailed();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        sReceivers.put(context, receiver);
    }

    /** Unregisters the receiver initialize registered on this context. */
    public static synchronized void unregisterReceivers(Context context) {
        BroadcastReceiver receiver = sReceivers.remove(context);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver was not registered", e);
            }
        }
    }

    private static synchronized void ensureReady() {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(3);
        }
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        if (sMemory == null) {
            sMemory = new LruCache<String, Bitmap>(
                    (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    private static void retryFailed() {
        List<WebImageView> views = new ArrayList<WebImageView>(sFailed);
        sFailed.clear();
        for (WebImageView view : views) {
            view.retry();
        }
    }

    /**
     * Called on the UI thread: gives the view its image at once from memory, or later from a
     * background download.
     */
    static void load(WebImageView view, final String url, final boolean followCrossRedirects) {
        ensureReady();
        sFailed.remove(view);
        Bitmap cached = sMemory.get(url);
        if (cached != null) {
            view.onImageLoaded(url, cached);
            return;
        }
        final WeakReference<WebImageView> ref = new WeakReference<WebImageView>(view);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (ref.get() == null) {
                    return;
                }
                final Bitmap bitmap = download(url, followCrossRedirects);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            sMemory.put(url, bitmap);
                        }
                        WebImageView target = ref.get();
                        if (target == null) {
                            return;
                        }
                        if (bitmap != null) {
                            target.onImageLoaded(url, bitmap);
                        } else if (target.isWaitingFor(url)) {
                            sFailed.add(target);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String address, boolean followCrossRedirects) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                // HttpURLConnection does not follow a redirect to another protocol by itself.
                if (followCrossRedirects && code >= 300 && code < 400 && hops < MAX_REDIRECTS
                        && connection.getHeaderField("Location") != null) {
                    url = new URL(url, connection.getHeaderField("Location"));
                    connection.disconnect();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "HTTP " + code + " for " + address);
                    return null;
                }
                break;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not load " + address, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
