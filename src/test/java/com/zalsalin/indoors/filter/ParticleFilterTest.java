/*
 * Drives the particle filter on level 1 of the test site, outside the engine. Scans are built
 * directly from the site's signal model. Each scan goes through mapObservedAps before update, so
 * its readings carry the model's AP indices.
 */
package com.zalsalin.indoors.filter;

import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.fingerprints.FingerprintModel;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParticleFilterTest {

    private static ScanSet scanAt(FingerprintModel model, double north, double east) {
        List<String> macs = new ArrayList<String>();
        List<Integer> rssi = new ArrayList<Integer>();
        for (Map.Entry<String, Integer> e : TestSite.rssAt(TestSite.aps(1), north, east).entrySet()) {
            // Colons are stripped because the model keys its APs as twelve hex characters without
            // separators.
            macs.add(e.getKey().replace(":", ""));
            rssi.add(e.getValue());
        }
        ScanSet scan = new ScanSet();
        scan.load(macs, rssi, macs.size());
        model.mapObservedAps(scan);
        return scan;
    }

    @Test
    public void anExcludedAreaKeepsTheEstimateOut() throws Exception {
        Config config = new Config();
        // the scan fits the south-west corner best; the site's southern band is excluded
        FingerprintModel model = new FingerprintModel(TestSite.fingerprints(TestSite.aps(1)),
                new JSONArray().put(TestSite.area("exclude", -5, -5, 4, 14)), config);
        ParticleFilter filter = new ParticleFilter("regular", config, model, null);

        // The rectangle reaches from 5 m south to 4 m north across the whole width. The
        // fingerprint rows at 0 m and 3 m north both lie inside it, so the nearest allowed cells
        // are just beyond 4 m north.
        for (int i = 0; i < 10; i++) {
            filter.update(scanAt(model, 0, 0), 0, 0, 0);
            LatLng estimate = filter.getEstimate();
            // areas act on whole 1 m cells
            assertTrue(model.isAllowedCell(model.createPoint(estimate.lat, estimate.lng)));
        }
        LatLng estimate = filter.getEstimate();
        // The nearest allowed cell is just over 4 m from the corner and the far corner about 12.7
        // m away, so 8 m allows for spread while ruling out the far side.
        assertTrue(TestSite.metresBetween(estimate.lat, estimate.lng, 0, 0) < 8);
    }

    @Test
    public void aScanThatMatchesNoCellPlacesNoParticles() throws Exception {
        Config config = new Config();
        FingerprintModel model = new FingerprintModel(TestSite.fingerprints(TestSite.aps(1)), null, config);
        ParticleFilter filter = new ParticleFilter("regular", config, model, null);
        ScanSet scan = new ScanSet();
        // This AP has no column in level 1's model, so the scan maps to nothing.
        scan.load(Arrays.asList(TestSite.E.replace(":", "")), Arrays.asList(-50), 1); // level 2's AP
        model.mapObservedAps(scan);

        filter.update(scan, 0, 0, 0);
        assertFalse(filter.isInitialized());
        assertNull(filter.getEstimate());
    }
}
