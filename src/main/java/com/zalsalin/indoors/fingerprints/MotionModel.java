package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;

/**
 * A signal model for positioning methods other than fingerprints.
 */
public interface MotionModel {

    /** The number of scan entries the model knows. */
    int countAps(ScanSet scans);

    /** The likelihood of the scan at the location. */
    double likelihood(ScanSet scans, LatLng location);
}
