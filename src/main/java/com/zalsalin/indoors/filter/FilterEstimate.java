package com.zalsalin.indoors.filter;

import com.zalsalin.indoors.locate.ScanSet;

/**
 * The figures of a filter's latest update, handed to status listeners.
 */
public class FilterEstimate {
    public long elapsedMillis; // time the update took
    public double stepDistance; // metres walked in the update
    public int scanSize; // scan entries used
    public ScanSet scans;
    public double absDeg; // compass heading
    public double relDeg; // gyro heading change
    public double weightRatio; // mean particle weight
    public String headingMode;
    public ParticleFilter.Particle[] particles;
    public int particleCount;

    /**
     * Clears every figure, so a reused estimate shows nothing of an earlier update; a new field
     * needs its line here.
     */
    public void reset() {
        elapsedMillis = 0;
        stepDistance = 0;
        scanSize = 0;
        scans = null;
        absDeg = 0;
        relDeg = 0;
        weightRatio = 0;
        headingMode = null;
        particles = null;
        particleCount = 0;
    }
}
