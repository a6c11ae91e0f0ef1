/*
 * Stand-in for Google Play services' LatLngBounds (not served): the box between a south-west and
 * a north-east corner. A box whose west edge lies east of its east edge crosses the 180th
 * meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude " + southwest.latitude
                    + " exceeds northern latitude " + northeast.latitude);
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    /** A copy grown just enough, eastward or westward, to take in the point. */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (!contains(new LatLng(southwest.latitude, point.longitude))) {
            double growWest = ((west - point.longitude) % 360.0 + 360.0) % 360.0;
            double growEast = ((point.longitude - east) % 360.0 + 360.0) % 360.0;
            if (growWest < growEast) {
                west = point.longitude;
            } else {
                east = point.longitude;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
