/*
 * Listener double for engine tests: every callback appends what it receives to a public list or
 * bumps a counter, so a test can idle the looper and then assert on the recorded states, fixes,
 * estimates and messages. Null fixes and null estimates are dropped, so the fix list holds real
 * fixes only.
 */
package com.zalsalin.indoors;

import com.zalsalin.indoors.filter.FilterEstimate;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what the engine tells its listeners.
 */
public class EngineProbe implements LocationEngine.EngineListener, LocationEngine.StatusListener {
    public final List<LocationEngine.EngineState> states = new ArrayList<LocationEngine.EngineState>();
    public final List<LocationEngine.LocationFix> fixes = new ArrayList<LocationEngine.LocationFix>();
    public final List<String> messages = new ArrayList<String>();
    public final List<FilterEstimate> estimates = new ArrayList<FilterEstimate>();
    /**
     * Counts scan-timing callbacks; their arguments are not kept.
     */
    public int scanTimings;

    @Override
    public void onStateChanged(LocationEngine.EngineState newState) {
        states.add(newState);
    }

    @Override
    public void onLocation(LocationEngine.LocationFix fix) {
        // null tells that the engine has no fix: no valid level, or stationary
        if (fix != null) {
            fixes.add(fix);
        }
    }

    @Override
    public void onEstimate(String filterName, FilterEstimate stats) {
        if (stats != null) {
            estimates.add(stats);
        }
    }

    @Override
    public void onMessage(String message) {
        messages.add(message);
    }

    @Override
    public void onScanTiming(long interval, int scanCount, int numAps) {
        scanTimings++;
    }

    @Override
    public void onRecoveryTiming(long interval, int scanCount, int numAps) {
    }

    /**
     * Throws IndexOutOfBoundsException when no fix has been recorded, so callers wait for a fix
     * before reading it.
     */
    public LocationEngine.LocationFix lastFix() {
        return fixes.get(fixes.size() - 1);
    }
}
