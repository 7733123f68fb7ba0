/*
 * Feeds StepDetector synthetic vertical accelerations sampled every 20 ms, against a fixed gravity
 * of 9.81 on z. It checks the step count for a regular gait, for Gaussian noise, and for peaks
 * that are closer together than one step allows.
 */
package com.zalsalin.indoors.orientation;

import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StepDetectorTest {
    private static final float[] GRAVITY = {0, 0, 9.81f};

    /** Feeds vertical accelerations sampled every 20 ms; returns the steps counted. */
    private static int steps(StepDetector detector, double[] vertical) {
        int steps = 0;
        for (int i = 0; i < vertical.length; i++) {
            // detect returns the steps found at each sample, and they are summed here. x and y
            // carry a small constant offset on every sample.
            steps += detector.detect(20L * i, new float[] {0.3f, -0.2f, (float) vertical[i]}, GRAVITY);
        }
        return steps;
    }

    @Test
    public void aGaitGivesAStepPerStride() {
        // 250 samples at 20 ms make 5 s, and at 1.8 Hz that is 9 full cycles, so the expected
        // count is one step per cycle.
        double[] walk = new double[250]; // 5 s at 1.8 steps a second
        for (int i = 0; i < walk.length; i++) {
            walk[i] = 9.81 + 2.5 * Math.sin(2 * Math.PI * 1.8 * i * 0.02);
        }
        assertEquals(9, steps(new StepDetector(), walk));
    }

    @Test
    public void noStepFromNoiseNorFromPeaksCloserThanAStep() {
        Random random = new Random(7);
        double[] still = new double[250];
        for (int i = 0; i < still.length; i++) {
            // Seed 7 makes the noise the same on every run. A standard deviation of 0.4 around
            // gravity must give no step.
            still[i] = 9.81 + 0.4 * random.nextGaussian();
        }
        assertEquals(0, steps(new StepDetector(), still));

        double[] twoPeaks = new double[100];
        java.util.Arrays.fill(twoPeaks, 9.81);
        twoPeaks[40] = 13; // 800 ms
        twoPeaks[50] = 13; // 1000 ms: 200 ms later, too soon for a step
        twoPeaks[70] = 13; // 1400 ms
        // The peaks at 800 and 1400 ms count as steps, but the one 200 ms after the first does
        // not, so the total is 2.
        assertEquals(2, steps(new StepDetector(), twoPeaks));
    }
}
