/*
 * Shows an image loaded from a URL through a shared bitmap LRU cache, falling back to a background
 * task when the image is not in memory. loadImage cancels any earlier task, then either shows a
 * memory-cache hit at once or clears the view and starts an ImageUrlAsyncTask. The task checks the
 * remaining cache levels off the main thread, downloads and stores the image on a miss, and hands
 * the drawable back to the view on the main thread. The view and its task share only the cache and
 * the mCurrentTask slot.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.AsicsApplication;
import com.telvedex.myasics.utils.SDK11;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * This class will handle getting the network image for us.
 * 
 */
public class NetworkedCacheableImageView extends CacheableImageView {
 
    /**
     * Latest task started by loadImage, kept so the next call can cancel it; it stays set after
     * the task finishes.
     */
    private ImageUrlAsyncTask mCurrentTask;
 
    /**
     * Application-wide cache, so views share decoded bitmaps.
     */
    private final BitmapLruCache mCache;
 
    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        mCache = AsicsApplication.getApplication(context).getBitmapCache();
    }
 
    /**
     * Load a new URL into this ImageView
     * 
     * @param url
     * @param fullSize - Whether the image should be decoded at full size or with a 320 dpi source density (for full res, pass true, for thumbnails, false)
     * @return - true if loaded from cache
     */
    public boolean loadImage(String url, boolean fullSize) {
    	
        // cancel(false) does not interrupt a running download, but a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so a slow earlier URL cannot overwrite the image
        // requested now.
        if (null != mCurrentTask) {
            mCurrentTask.cancel(false);
        }
 
        // Only the in-memory level is checked here, since it is cheap enough for the main thread;
        // other levels wait for the background task.
        final BitmapDrawable wrapper = mCache.getFromMemoryCache(url);
 
        if (null != wrapper) {
            // The cache has it, so just display it
            setImageDrawable(wrapper);
            // True only for a memory hit; a later hit inside the task still makes this method
            // return false.
            return true;
        } else {
            // Memory Cache doesn't have the URL, do threaded request...
            setImageDrawable(null);
     
            // Null options mean full-size decoding; thumbnails declare a 320 dpi source density
            // (DENSITY_XHIGH), so the decoder scales them to the device density.
            BitmapFactory.Options decodeOpts = null;
            if(!fullSize){
    			decodeOpts = new BitmapFactory.Options();
    			decodeOpts.inDensity = DisplayMetrics.DENSITY_XHIGH;
            }
            
            mCurrentTask = new ImageUrlAsyncTask(this, mCache, decodeOpts);
     
            // Honeycomb and later go through SDK11.executeOnThreadPool; older releases use plain
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                SDK11.executeOnThreadPool(mCurrentTask, url);
            } else {
                mCurrentTask.execute(url);
            }
        }
        return false;
    }
    
    /**
     * Static and holding the view only weakly, so a pending download does not keep the view or its
     * activity alive.
     */
    private static class ImageUrlAsyncTask
            extends AsyncTask<String, Void, CacheableBitmapDrawable> {
 
        private final BitmapFactory.Options mDecodeOpts;
        private final BitmapLruCache mCache;
        private final WeakReference<ImageView> mImageViewRef;
 
        ImageUrlAsyncTask(ImageView imageView, BitmapLruCache cache,
        		BitmapFactory.Options decodeOpts) {
            mCache = cache;
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mDecodeOpts = decodeOpts;
        }
 
        @Override
        protected CacheableBitmapDrawable doInBackground(String... params) {
            try {
                // If the view has already been collected, nothing is fetched and null is returned.
                if (null != mImageViewRef.get()) {
                    final String url = params[0];
 
                    // Now we're not on the main thread we can check all caches
                    CacheableBitmapDrawable result = mCache.get(url, mDecodeOpts);
 
                    if (null == result) {
                    	ApplicoLogger.d("ImageUrlAsyncTask", "Downloading: " + url);
 
                        final HttpURLConnection connection =
                        		(HttpURLConnection) new URL(url).openConnection();
                        final InputStream is =
                        		new BufferedInputStream(connection.getInputStream());
 
                        // The cache decodes the stream with the same options used for the lookup,
                        // so a thumbnail and a full-size request for one URL are treated alike
                        // here.
                        result = mCache.put(url, is, mDecodeOpts);
                    } else {
                    	ApplicoLogger.d("ImageUrlAsyncTask", "Got from Cache: " + url);
                    }
 
                    return result;
                }
            } catch (IOException e) {
            	ApplicoLogger.e("ImageUrlAsyncTask", e.toString());
            } catch (Exception e) {
            	ApplicoLogger.e("ImageUrlAsyncTask", e.toString());
            }
 
            // Any failure is only logged; null then reaches onPostExecute and leaves the view
            // blank.
            return null;
        }
 
        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            super.onPostExecute(result);
 
            final ImageView iv = mImageViewRef.get();
            if (null != iv) {
                // Runs on the main thread; a null result clears the image.
                iv.setImageDrawable(result);
            }
        }
    }
}
