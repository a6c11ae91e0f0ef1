package com.dalrolio.android.webimageview;

public final class R {
    public static final class attr {
        public static final int autoload = 2130772356;
        public static final int followCrossRedirects = 2130772360;
        public static final int imageUrl = 2130772358;
        public static final int image_priority = 2130772361;
        public static final int loading = 2130772357;
        public static final int savePermanently = 2130772359;
    }

    public static final class styleable {
        public static final int[] WebImageView = new int[]{R.attr.autoload, R.attr.loading, R.attr.imageUrl, R.attr.savePermanently, R.attr.followCrossRedirects, R.attr.image_priority};
        public static final int WebImageView_autoload = 0;
        public static final int WebImageView_followCrossRedirects = 4;
        public static final int WebImageView_imageUrl = 2;
        public static final int WebImageView_image_priority = 5;
        public static final int WebImageView_loading = 1;
        public static final int WebImageView_savePermanently = 3;
    }
}
