/*
 * Application object that, at process start, builds a shared in-memory bitmap cache and, when
 * online, asks the background service for base data. Each service request carries a request code
 * and the same shared result receiver, so every reply comes back to onReceiveResult. A successful
 * reply to the base request (code 0) leads to further requests. Products and gear are refreshed
 * when the stored products timestamp is more than a week old. The user and synced runs are fetched
 * when the stored login flag is set.
 */
package com.telvedex.myasics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class AsicsApplication extends Application implements DefaultResultReceiver.Callbacks {
    
    /**
     * Request code for the products fetch; the other requests pass the literals 0, 2 and 3
     * directly.
     */
    private static final int GET_PRODUCTS = 42;
    private DefaultResultReceiver mResultReceiver;
    private SharedPreferences mPrefs;
    private BitmapLruCache mCache;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mResultReceiver = new DefaultResultReceiver(new Handler(getMainLooper()));
        // Registering this object as the receiver's callback routes every service reply to
        // onReceiveResult below.
        mResultReceiver.setReceiver(this);
        
        mPrefs = getSharedPreferences("com.telvedex.myasics", 0);
        
        // When offline at start no base request is sent, so none of the follow-up fetches in
        // onReceiveResult happen for this process start.
        if (Utility.isInternetConnected(getApplicationContext())) {
            getBase();
        }
        
        BitmapLruCache.Builder builder = new BitmapLruCache.Builder();
        // Memory cache only, sized from the heap; with the disk cache off, cached bitmaps do not
        // outlive the process.
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
        builder.setDiskCacheEnabled(false);
        
        mCache = builder.build();
    }
    
    public BitmapLruCache getBitmapCache() {
        return mCache;
    }
    
    /**
     * The cast only succeeds when the context's application context is an instance of this class;
     * otherwise it throws ClassCastException.
     */
    public static AsicsApplication getApplication(Context context) {
        return (AsicsApplication) context.getApplicationContext();
    }
    
    private void getBase() {
        Intent intent = new Intent(this, AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_BASE");
        intent.putExtra("EXTRA_REQUEST_CODE", 0);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        startService(intent);
    }
    
    private void fetchUser() {
        Intent intent = new Intent(this, AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_USER");
        intent.putExtra("EXTRA_REQUEST_CODE", 2);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        startService(intent);
    }
    
    private void getSyncedRuns() {
        Intent intent = new Intent(this, AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_ACTIVITY");
        intent.putExtra("EXTRA_REQUEST_CODE", 3);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        startService(intent);
    }
    
    private void getGear() {
        Intent intent = new Intent(this, AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_SEARCH_PRODUCTS");
        intent.putExtra("EXTRA_REQUEST_CODE", 3);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        startService(intent);
    }
    
    private void getProducts() {
        Intent intent = new Intent(this, AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_PRODUCTS");
        intent.putExtra("EXTRA_REQUEST_CODE", GET_PRODUCTS);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        startService(intent);
    }
    
    @Override
    public void onReceiveResult(int requestCode, Bundle resultData) {
        int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");
        
        // Only errorResponse 1 leads to further requests, and only in reply to the base request
        // (code 0).
        if (errorResponse == 1) {
            if (requestCode == 0) {
                long lastUpdate = mPrefs.getLong("PREFS_PRODUCTS_LAST_UPDATE", 0);
                //Update products database if it has been more than a week since last update.
                if ((System.currentTimeMillis() - lastUpdate) > 604800000) {
                    getProducts();
                    getGear();
                }
                
                // User data and synced runs are fetched only when the stored login flag is true.
                if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
                    fetchUser();
                    getSyncedRuns();
                }
            }
        }
        else if (errorResponse == 2) {
            
        }
        else if (errorResponse == 3) {
            String errorMessage = resultData.getString("EXTRA_ERROR_MESSAGE");
        }
    }
}
