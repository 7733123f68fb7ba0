/*
 * Checks that steps move the fix. A one-level site is loaded, and wifi scans at the south-west
 * corner give a starting fix. Then simulated accelerometer steps, taken while the rotation vector
 * faces east, should carry the fix east. The sensor shadows are set up before the engine starts.
 */
package com.zalsalin.indoors;

import android.content.Context;
import android.hardware.Sensor;

import com.zalsalin.indoors.LocationEngine.EngineState;
import com.zalsalin.indoors.LocationEngine.LocationFix;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;
import com.zalsalin.indoors.orientation.OrientationTrackerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineStepsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationEngine engine = LocationEngine.getInstance();

    @After
    public void tearDown() {
        engine.stop();
    }

    @Test
    public void stepsMoveTheFixAlongTheHeading() throws Exception {
        ShadowSensorManager sensors = OrientationTrackerTest.sensors(context, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR);
        EngineProbe probe = new EngineProbe();
        engine.addLocationListener(probe);
        SiteConfig site = new SiteConfig();
        site.siteId = "test-site";
        Config config = new Config();
        // With two steps per filter run, each pair of steps in the loop below is expected to yield
        // one new fix.
        config.minSteps = 2;
        // One level id, level 1's fingerprints and a single null filter entry.
        engine.startWithJson(site, config, new JSONArray().put(1), new JSONArray().put(TestSite.fingerprints(TestSite.aps(1))),
                new JSONArray().put(JSONObject.NULL));
        assertTrue(TestSite.idleUntil(() -> probe.states.contains(EngineState.READY)));
        engine.start2(context, config);
        assertTrue(TestSite.scanUntilFixNear(context, probe, 1, 0, 0));
        LocationFix start = probe.lastFix();

        OrientationTrackerTest.face(sensors, 90); // east
        for (int i = 0; i < 6; i++) { // 12 steps, 8.4 m; the filter runs on every second step
            int before = probe.fixes.size();
            OrientationTrackerTest.step(sensors, 1000 + 1000L * i);
            OrientationTrackerTest.step(sensors, 1500 + 1000L * i);
            // The wait's result is ignored; a step pair that gives no fix leaves the previous last
            // fix in place.
            TestSite.idleUntil(() -> probe.fixes.size() > before);
        }
        LocationFix end = probe.lastFix();
        // The fix's x is a latitude and its y a longitude, so east comes from y; both are
        // converted to metres with the test site's projection.
        double east = TestSite.GRID.longitudeToDistance(end.y) - TestSite.GRID.longitudeToDistance(start.y);
        double north = TestSite.GRID.latitudeToDistance(end.x) - TestSite.GRID.latitudeToDistance(start.x);
        // For example, 6 m east with 2 m north passes, while 4 m east or 3 m north against 5 m
        // east fails.
        assertTrue("moved " + east + " east, " + north + " north", east > 5 && Math.abs(north) < east / 2);
    }
}
