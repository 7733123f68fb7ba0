package com.zalsalin.indoors.locate;

/**
 * A geographic point in decimal degrees.
 */
public class LatLng {
    /**
     * Both fields are final and set only by the constructor.
     */
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
