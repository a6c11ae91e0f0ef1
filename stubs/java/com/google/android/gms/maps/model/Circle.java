/*
 * Stand-in for Google Play services' Circle (not served): a circle of a radius in metres round a
 * point of a map.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("a circle needs a center");
        }
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + ", fill=#" + Integer.toHexString(fillColor)
                + ", stroke=#" + Integer.toHexString(strokeColor) + "/" + strokeWidth + "}";
    }
}
