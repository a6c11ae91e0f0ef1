/*
 * Stand-in for Google Play services' DataMapItem (not served): reads a DataItem's content back
 * as a DataMap.
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(dataItem.dataMap));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
