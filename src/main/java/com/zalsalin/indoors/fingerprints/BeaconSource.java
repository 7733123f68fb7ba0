package com.zalsalin.indoors.fingerprints;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

/**
 * A source of iBeacon ranging scans for the engine.
 */
public interface BeaconSource {

    /**
     * T is what one scan delivers; sources pass the ranged beacons as a collection.
     */
    interface BeaconCallback<T> {
        void onBeaconsFound(T beacons);
    }

    void startScanning(BeaconCallback<Collection<Beacon>> callback);

    /**
     * After this, the callback from startScanning gets no more scans.
     */
    void stopScanning();

    /** The average time between scans, in milliseconds. */
    long getScanPeriod();

    /** The id a fingerprint map keeps for the beacon. */
    String getBeaconId(Beacon beacon);
}
