package com.zalsalin.indoors.orientation;

import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Pedometer on the accelerometer: each step shows as a peak of the acceleration along gravity.
 * A peak counts once the signal rises over a threshold and falls back under a lower one, and
 * only if the last step is at least a minimum time ago.
 */
public class StepDetector {
    private static final float PEAK_THRESHOLD = 1.5f; // m/s^2 above gravity
    private static final float RESET_THRESHOLD = 0.5f; // hysteresis: the peak ends below this
    private static final long MIN_STEP_INTERVAL_MS = 300;

    private boolean inPeak;
    /**
     * Long.MIN_VALUE marks "no step yet"; the check below skips it, since ms minus it would
     * overflow.
     */
    private long lastStepTime = Long.MIN_VALUE;

    /**
     * Called with the accelerometer that will feed the detector: its readings start from a clear
     * state.
     */
    public void setSensor(Sensor sensor) {
        // The sensor itself is not kept; only the peak state is cleared.
        this.inPeak = false;
        this.lastStepTime = Long.MIN_VALUE;
    }

    /**
     * @param ms the sample time in milliseconds
     * @param accel the accelerometer reading, m/s^2
     * @param gravity the current gravity estimate
     * @return the number of steps completed by this sample, 0 or 1
     */
    public int detect(long ms, float[] accel, float[] gravity) {
        double g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        // A zero gravity vector gives no direction, so no step.
        if (g == 0) {
            return 0;
        }
        // acceleration along the gravity direction, less gravity itself
        double vertical = (accel[0] * gravity[0] + accel[1] * gravity[1] + accel[2] * gravity[2]) / g
                - SensorManager.GRAVITY_EARTH;
        // The sample crossing 1.5 m/s^2 returns 0; the step counts on the fall.
        if (!inPeak) {
            inPeak = vertical > PEAK_THRESHOLD;
            return 0;
        }
        // Between 0.5 and 1.5 the peak goes on, so a jittery crest counts once.
        if (vertical >= RESET_THRESHOLD) {
            return 0;
        }
        // The peak ends even when too soon: a fall 200 ms after a step at 1000 returns 0 and
        // lastStepTime stays 1000.
        inPeak = false;
        if (lastStepTime != Long.MIN_VALUE && ms - lastStepTime < MIN_STEP_INTERVAL_MS) {
            return 0;
        }
        lastStepTime = ms;
        return 1;
    }
}
