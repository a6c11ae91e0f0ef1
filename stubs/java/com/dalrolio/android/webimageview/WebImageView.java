/*
 * Stand-in for WebImageView's WebImageView (not served): an ImageView that shows its loading
 * drawable while ImageLoader fetches its image URL off the UI thread, then shows the image.
 * XML attributes: imageUrl, loading, followCrossRedirects.
 */
package com.dalrolio.android.webimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {
    private String mUrl;
    private Drawable mLoading;
    private boolean mFollowCrossRedirects;
    /** Whether the image for mUrl has still to arrive. */
    private boolean mWaiting;

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
        mLoading = a.getDrawable(R.styleable.WebImageView_loading);
        mFollowCrossRedirects = a.getBoolean(R.styleable.WebImageView_followCrossRedirects, false);
        String url = a.getString(R.styleable.WebImageView_imageUrl);
        a.recycle();
        if (url != null) {
            setImageUrl(url);
        }
    }

    /** Shows the loading drawable and starts loading the URL; a late image for an older URL is dropped. */
    public void setImageUrl(String url) {
        mUrl = url;
        mWaiting = url != null;
        if (url == null) {
            return;
        }
        if (mLoading != null) {
            super.setImageDrawable(mLoading);
        }
        ImageLoader.load(this, url, mFollowCrossRedirects);
    }

    /** Shown until the image arrives (also at once if a load is under way). */
    public void setLoadingDrawable(Drawable drawable) {
        mLoading = drawable;
        if (mWaiting && drawable != null) {
            super.setImageDrawable(drawable);
        }
    }

    /** A drawable set directly replaces the URL, so a pending download no longer shows. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        mUrl = null;
        mWaiting = false;
        super.setImageDrawable(drawable);
    }

    boolean isWaitingFor(String url) {
        return mWaiting && url.equals(mUrl);
    }

    void onImageLoaded(String url, Bitmap bitmap) {
        if (isWaitingFor(url)) {
            mWaiting = false;
            super.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    /** Called by ImageLoader when connectivity returns after this view's download failed. */
    void retry() {
        if (mWaiting && mUrl != null) {
            ImageLoader.load(this, mUrl, mFollowCrossRedirects);
        }
    }
}
