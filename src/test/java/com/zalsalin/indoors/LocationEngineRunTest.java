/*
 * Drives a full run through a two-level site loaded from JSON. The engine loads to READY, starts
 * scanning to RUNNING, and receives simulated wifi scan broadcasts whose fixes are read off the
 * probe; then it is stopped, and the test checks that no further output arrives. The probe is
 * registered for both location and status callbacks, so the same run also checks that scan
 * timings, filter estimates and messages are reported.
 */
package com.zalsalin.indoors;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;

import com.zalsalin.indoors.LocationEngine.EngineState;
import com.zalsalin.indoors.LocationEngine.LocationFix;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineRunTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationEngine engine = LocationEngine.getInstance();
    private final EngineProbe probe = new EngineProbe();

    @After
    public void tearDown() {
        engine.stop();
    }

    @Test
    public void wifiScansBecomeFixesOnTheMatchingLevelUntilStopped() throws Exception {
        engine.addLocationListener(probe);
        engine.addStatusListener(probe);
        SiteConfig site = new SiteConfig();
        site.siteId = "test-site";
        Config config = new Config();
        engine.startWithJson(site, config, TestSite.ids(), TestSite.levels(), new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL));
        assertTrue(TestSite.idleUntil(() -> probe.states.contains(EngineState.READY)));

        engine.start2(context, config);
        assertTrue(TestSite.idleUntil(() -> probe.states.contains(EngineState.RUNNING)));

        // Takes one reading from a scan at the south-west corner and gives it a BSSID the site was
        // never trained with; a scan made only of unknown APs must produce no fix.
        ScanResult stranger = TestSite.scanAt(1, 0, 0).get(0);
        stranger.BSSID = "12:34:56:78:9a:bc";
        TestSite.deliverScan(context, Collections.singletonList(stranger));
        // Waits a full second instead of polling, because the expected outcome is that nothing
        // happens.
        TestSite.settle();
        assertTrue(probe.fixes.isEmpty());

        assertTrue(TestSite.scanUntilFixNear(context, probe, 1, 0, 0));
        LocationFix fix = probe.lastFix();
        assertEquals("test-site", fix.siteId);
        assertFalse(Double.isInfinite(fix.accuracy) || Double.isNaN(fix.accuracy));
        assertTrue(probe.scanTimings > 0 && !probe.estimates.isEmpty() && !probe.messages.isEmpty());

        // Moves the scans to level 2 near AP C and expects the reported floor to switch to 2
        // within fixNear's 15 s budget.
        assertTrue(TestSite.scanUntilFixNear(context, probe, 2, 9, 0)); // the level selector re-evaluates every 5 s

        engine.stop();
        assertTrue(TestSite.idleUntil(() -> probe.states.contains(EngineState.STOPPED)));
        // The count is taken once STOPPED is seen; any later growth would mean the engine still
        // turns scans into fixes.
        int fixes = probe.fixes.size();
        TestSite.deliverScan(context, TestSite.scanAt(1, 0, 0));
        TestSite.settle();
        assertEquals(fixes, probe.fixes.size());

        // nor does the periodic check tick on once stopped
        Field handler = LocationEngine.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Thread.sleep(1500);
        assertFalse(((Handler) handler.get(engine)).hasMessages(3)); // MSG_PERIODIC
    }
}
