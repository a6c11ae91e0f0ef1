package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URI for the gear table (SqlHelper creates it). Promoted and searched
 * products and the user's own gear share the table; the flags tell them apart.
 */
public class GearColumns implements BaseColumns {

    private GearColumns() { }

    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "gear_table");
    }

    // 1 when the gear was used recently
    public final static String RECENTLY_USED = "recentlyUsed";

    // link of the user's gear on the server
    public final static String GEAR_LINK = "gearLink";

    // link of the product (unique)
    public final static String PRODUCT_LINK = "productLink";

    // product image urls
    public final static String IMAGE_ICON_URL = "imageIconUrl";
    public final static String IMAGE_SMALL_URL = "imageSmallUrl";
    public final static String IMAGE_MEDIUM_URL = "imageMediumUrl";
    public final static String IMAGE_LARGE_URL = "imageLargeUrl";

    // product gender
    public final static String GEAR_GENDER = "gearGender";

    // gear name
    public final static String GEAR_NAME = "gearName";

    // 1 for the user's own gear
    public final static String IS_USER_GEAR = "isUserGear";

    // 1 for promoted products
    public final static String IS_PROMOTED = "isPromoted";

    // 1 for gear selected for the next run
    public final static String CURRENTLY_SELECTED = "currentlySelected";
}
