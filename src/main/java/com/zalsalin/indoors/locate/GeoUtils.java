package com.zalsalin.indoors.locate;

import java.math.BigDecimal;
import java.util.Collection;

public class GeoUtils {

    //earth radius in meters
    private static final double EARTH_RADIUS = 6371000;

    private static final double SQRT_2PI = Math.sqrt(2 * Math.PI);

    /**
     * Calculates the distance in meters between two geo coordinates using Haversine formula
     *
     * @param latLngA from
     * @param latLngB to
     * @return distance in meters between the two specified geopoints
     */
    public static double distanceBetween(LatLng latLngA, LatLng latLngB) {
        return haversineDistance(latLngA.lat, latLngA.lng, latLngB.lat, latLngB.lng);
    }

    /**
     * Calculates the distance using the Haversine formula
     *
     * @param startLat latitude of the start point in decimal degrees
     * @param startLng longitude of the start point in decimal degrees
     * @param endLat latitude of the end point in decimal degrees
     * @param endLng longitude of the end point in decimal degrees
     * @return distance in meters between the two specified geopoints
     */
    public static double haversineDistance(double startLat, double startLng, double endLat, double endLng) {
        final double dLat = Math.PI * (endLat - startLat)/180;
        final double dLng = Math.PI * (endLng - startLng)/180;
        // This is the haversine term a; c below is the central angle in radians.
        final double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                + Math.cos(Math.PI*startLat/180) * Math.cos(Math.PI*endLat/180) * Math.sin(dLng/2) * Math.sin(dLng/2);
        final double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS * c;
    }

    public static double angleDifference(double x, double y) {
      // BigDecimal.remainder keeps the sign of the dividend, so a negative remainder is turned a
      // full circle up. For example, x=0, y=270 gives -90+360-180 = 90.
      BigDecimal diff = BigDecimal.valueOf(x - y + 180).remainder(BigDecimal.valueOf(360));
      if (diff.signum() < 0) diff = diff.add(BigDecimal.valueOf(360));
      return diff.doubleValue() - 180;
    }

    /** Compute the latitude/longitude of the point at a certain distance and angle from a given point.
     *
     * @param latLng start point
     * @param bearing angle (radians)
     * @param distance (meters)
     * @return a destination point
     */
    public static LatLng offsetPoint(LatLng latLng, double bearing, double distance) {
        double[] buf = new double[2];
        computeDestination(latLng.lat, latLng.lng, bearing, distance, buf);
        return new LatLng(buf[0], buf[1]);
    }

    /** Compute destination given a start point, bearing, and distance.
     * lat/lng are in degrees, bearing in radians, distance in meters.
     *
     * dst lat/lng are saved to out[0] and out[1], respectively.
     */
    public static void computeDestination(double lat, double lng, double bearing, double distance, double[] out) {
        // r is the angular distance in radians. Bearing is taken as already in radians and is not
        // converted.
        final double r = distance / EARTH_RADIUS;
        lat = Math.toRadians(lat);
        lng = Math.toRadians(lng);
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(r) + Math.cos(lat) * Math.sin(r) * Math.cos(bearing));
        double lng2 = lng + Math.atan2(Math.sin(bearing) * Math.sin(r) * Math.cos(lat), Math.cos(r) - Math.sin(lat) * Math.sin(lat2));
        out[0] = Math.toDegrees(lat2);
        // lng2 is not wrapped, so results near the antimeridian can fall outside ±180.
        out[1] = Math.toDegrees(lng2);
    }

    public static double gaussianPdf(double value, double mean, double sd) {
        // sd must be nonzero; sd = 0 divides by zero.
        return Math.exp(-(value - mean) * (value - mean) / (2 * sd * sd)) / (sd * SQRT_2PI);
    }

    @SuppressWarnings("rawtypes")
    public static String join(Collection collection, String delimiter) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Object token : collection) {
            // i is incremented after the test, so the delimiter goes only between tokens.
            if (i++ > 0) sb.append(delimiter);
            sb.append(token.toString());
        }
        return sb.toString();
    }


}
