package com.zalsalin.indoors.fingerprints;

/**
 * A local flat projection around an origin: latitude and longitude to metres north and east of
 * (lat0, lng0), and back. Good over the extent of a building.
 */
public class Projection {
    private static final double EARTH_RADIUS = 6371000;
    /**
     * About 111,195 m per degree of latitude.
     */
    private static final double METRES_PER_DEGREE = Math.PI * EARTH_RADIUS / 180;

    private final double lat0;
    private final double lng0;
    private final double metresPerDegreeLng;

    public Projection(double lat0, double lng0) {
        this.lat0 = lat0;
        this.lng0 = lng0;
        // Longitude degrees shrink with cos(lat0): at 52° one is about 68,460 m. Near the poles
        // the factor nears zero and the inverse conversions blow up.
        this.metresPerDegreeLng = METRES_PER_DEGREE * Math.cos(Math.toRadians(lat0));
    }

    public double latitudeToDistance(double lat) {
        return (lat - lat0) * METRES_PER_DEGREE;
    }

    public double longitudeToDistance(double lng) {
        return (lng - lng0) * metresPerDegreeLng;
    }

    public double distanceToLatitude(double distance) {
        return lat0 + distance / METRES_PER_DEGREE;
    }

    public double distanceToLongitude(double distance) {
        return lng0 + distance / metresPerDegreeLng;
    }
}
