/*
 * Runs the location engine on beacons alone, end to end. Beacons are placed where the test site's
 * level 1 has its APs, and their fingerprints are loaded as JSON. Ranged beacons handed to the
 * real signal scanner must then give a fix near the point they were measured at. The scanner is
 * the engine's beacon source, so the keys it gives must match the fingerprint keys.
 */
package com.talrino.android.zalsalin;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zalsalin.indoors.EngineProbe;
import com.zalsalin.indoors.LocationEngine;
import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZalsalinBeaconEngineTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationEngine engine = LocationEngine.getInstance();

    /**
     * The engine is a process-wide singleton, so each test stops it and leaves it stopped for the
     * next one.
     */
    @After
    public void tearDown() {
        engine.stop();
    }

    /**
     * The key the scanner gives does not depend on the RSSI, so a strength of 0 is enough when a
     * beacon is only keyed.
     */
    private static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("7")
                .setId3(Integer.toString(minor)).setRssi(rssi).build();
    }

    @Test
    public void rangedBeaconsBecomeFixesThroughTheScanner() throws Exception {
        ZalsalinBeaconScanTest.declareBeaconService();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, null);
        // the beacons stand where the test site's level 1 has its APs: minor 1 to 4 for A to D
        Map<String, double[]> beacons = new LinkedHashMap<String, double[]>();
        int minor = 1;
        for (double[] position : TestSite.aps(1).values()) {
            // Keys come from the scanner itself, so the fingerprint map names each beacon the way
            // ranging will report it.
            beacons.put(scanner.beaconKey(beacon(minor++, 0)), position);
        }
        EngineProbe probe = new EngineProbe();
        engine.addLocationListener(probe);
        Config config = new Config();
        config.wifiEnabled = false;
        config.beaconsEnabled = true;
        engine.setBeaconSource(scanner);
        SiteConfig site = new SiteConfig();
        site.siteId = "beacons";
        // Loads level 1 from JSON rather than a server. start2 is called only after READY, as the
        // indoors client does.
        engine.startWithJson(site, config, new JSONArray().put(1),
                new JSONArray().put(TestSite.fingerprints(beacons)), new JSONArray().put(JSONObject.NULL));
        assertTrue(TestSite.idleUntil(() -> probe.states.contains(LocationEngine.EngineState.READY)));
        engine.start2(context, config);

        Map<String, Integer> rss = TestSite.rssAt(beacons, 9, 9);
        Beacon[] seen = new Beacon[4];
        minor = 1;
        // Minors are given in iteration order, so this relies on rss iterating in the order the
        // beacons were put.
        for (int value : rss.values()) {
            seen[minor - 1] = beacon(minor++, value);
        }
        assertTrue(TestSite.fixNear(probe, 1, 9, 9, () -> ZalsalinBeaconScanTest.range(context, seen)));

        engine.clearBeaconSource();
        // Clearing the source must also stop ranging in the beacon library, leaving no ranged
        // region.
        assertTrue(BeaconManager.getInstanceForApplication(context).getRangedRegions().isEmpty());
    }
}
