/*
 * Stand-in for Android-BitmapCache's BitmapLruCache (not served): an in-memory LRU cache of
 * decoded bitmaps by URL, bounded by their byte size. There is no disk level; the app turns it
 * off.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLruCache {

    private final LruCache<String, CacheableBitmapDrawable> mMemory;

    BitmapLruCache(boolean memoryEnabled, int maxBytes) {
        mMemory = memoryEnabled ? new LruCache<String, CacheableBitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String url, CacheableBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        } : null;
    }

    /** Cheap enough for the main thread: only looks in memory. */
    public CacheableBitmapDrawable getFromMemoryCache(String url) {
        if (mMemory == null || url == null) {
            return null;
        }
        return mMemory.get(url);
    }

    /** Looks in every cache level; memory is the only one here. */
    public CacheableBitmapDrawable get(String url, BitmapFactory.Options decodeOpts) {
        return getFromMemoryCache(url);
    }

    /**
     * Decodes the stream (and closes it), caches the bitmap under the URL and returns it, or
     * null if the data is not an image.
     */
    public CacheableBitmapDrawable put(String url, InputStream inputStream,
            BitmapFactory.Options decodeOpts) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOpts);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // nothing more to read anyway
            }
        }
        if (bitmap == null) {
            return null;
        }
        // Drawn for the screen's density, so a bitmap decoded with inDensity is scaled to it.
        CacheableBitmapDrawable drawable =
                new CacheableBitmapDrawable(Resources.getSystem(), bitmap);
        if (mMemory != null) {
            mMemory.put(url, drawable);
        }
        return drawable;
    }

    public static class Builder {
        private static final int DEFAULT_MEMORY_BYTES = 3 * 1024 * 1024;

        private boolean mMemoryEnabled = true;
        private int mMaxBytes = DEFAULT_MEMORY_BYTES;

        public Builder setMemoryCacheEnabled(boolean enabled) {
            mMemoryEnabled = enabled;
            return this;
        }

        /** Sizes the memory cache to an eighth of the heap the app may use. */
        public Builder setMemoryCacheMaxSizeUsingHeapSize() {
            mMaxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
            return this;
        }

        /** The app keeps the disk cache off; this cache is in memory only. */
        public Builder setDiskCacheEnabled(boolean enabled) {
            return this;
        }

        public BitmapLruCache build() {
            return new BitmapLruCache(mMemoryEnabled, mMaxBytes);
        }
    }
}
