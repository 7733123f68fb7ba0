package com.zalsalin.indoors.locate;

/**
 * Tuning parameters of the location engine, its particle filters, fingerprint models and level
 * selection. The defaults suit a phone walking through a fingerprinted building.
 */
public class Config {

    /**
     * How particles take their heading when steps move them.
     */
    public enum Mode {
        COMPASS, GYRO, AUTO, NONE
    }

    public enum PositioningMethod {
        FINGERPRINTS
    }

    /** RSSI adjustments (dB) a particle may carry for the handset's bias, 5 dB apart. */
    public static byte[] BINS = {-10, -5, 0, 5, 10};

    // Scanning
    public boolean wifiEnabled = true;
    /**
     * Off by default: the client sets both flags from its iBeacon mode.
     */
    public boolean beaconsEnabled = false;
    public boolean disconnectWifi = false;
    /**
     * The client overwrites this from its location update period.
     */
    public long scanInterval = 5000; // ms between wifi scans
    public int maxAps = 20; // strongest entries kept from a scan
    public int minRssi = -90; // weaker entries are dropped past maxAps
    public int maxMergedEntries = 20; // entries the level selector merges

    // Level selection
    public double roomSwitchMargin = 2; // log-likelihood gap needed to switch level

    // Fingerprint model
    public double interpolationSigma = 2; // cells
    public double rssStd = 6; // dB
    public double minRssSpread = 3; // dB: APs with a flatter map are left out
    public double maxCellDistance = 5; // particles farther from a trained cell die

    // Particle filter
    public PositioningMethod positioningMethod = PositioningMethod.FINGERPRINTS;
    /**
     * The client sets NONE when movement detection is off.
     */
    public Mode mode = Mode.COMPASS;
    public int particleCount = 100;
    public int recoveryParticleCount = 50;
    public int recoveryMode = 1; // 0 disables the recovery filter
    public int recoveryStepLimit = 10;
    public double initRadius = 2; // metres around a cell centre
    /**
     * Bias steps run from -10 to 10 dB in 5 dB steps.
     */
    public boolean randomBins = false; // true lets particles carry a handset RSSI bias from BINS
    public double stepLength = 0.7; // metres
    public double stepLengthStdDev = 0.1;
    public double headingStdDev = 15; // degrees
    public double gyroStdDev = 5; // degrees
    public double compassFraction = 0.5;
    public int compassStepLimit = 10;
    /**
     * With 0, each AP weighs 1 / number of APs: 4 APs give 0.25 each.
     */
    public double weightExponent = 0.5; // 0 uses 1 / number of APs
    public double distanceExponent = 1;

    // Filter scheduling and loss detection
    public int minSteps = 1;
    public int maxIdleUpdates = 20;
    public double fastRssiAlpha = 0.5;
    public double slowRssiAlpha = 0.05;
    public double lostThreshold = 2;

    public boolean useWifi() {
        return wifiEnabled;
    }

    /**
     * The client attaches a beacon source only when this is true.
     */
    public boolean useBeacons() {
        return beaconsEnabled;
    }

    /**
     * Brings derived limits in line before the engine uses this config: the recovery filter has
     * a fixed 100 particle slots.
     */
    public void prepare() {
        // Clamps to 0..100: 150 becomes 100 and -5 becomes 0.
        recoveryParticleCount = Math.max(0, Math.min(100, recoveryParticleCount));
    }
}
