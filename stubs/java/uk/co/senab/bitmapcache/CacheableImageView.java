/*
 * Stand-in for Android-BitmapCache's CacheableImageView (not served): the ImageView that shows
 * the cache's drawables; the cache here needs no bookkeeping from it, so it is a plain ImageView.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheableImageView extends ImageView {
    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
