/*
 * Stand-in for Android-BitmapCache's CacheableBitmapDrawable (not served): the BitmapDrawable
 * a BitmapLruCache hands out for a cached bitmap.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Unlike the library's drawable, this one keeps no URL and no count of the views and caches using
 * it, and nothing in it recycles its bitmap.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {
    CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
