package com.zalsalin.indoors;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalsalin.indoors.fingerprints.Projection;
import com.zalsalin.indoors.locate.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * A two-level test site: fingerprints on a 4 x 4 grid, 3 m apart, 9 m across. Level 1 has the
 * APs A to D at its corners; level 2 hears A to C faintly through the floor and has E at its
 * centre. Each AP loses 2 dB a metre.
 */
public final class TestSite {
    public static final double LAT0 = 52.0;
    public static final double LNG0 = 4.0;
    public static final Projection GRID = new Projection(LAT0, LNG0);

    public static final String A = "A0:11:22:33:44:55";
    public static final String B = "B1:22:33:44:55:66";
    public static final String C = "C2:33:44:55:66:77";
    public static final String D = "D3:44:55:66:77:88";
    public static final String E = "E4:55:66:77:88:99";

    /** AP positions per level, metres north and east of (LAT0, LNG0), and the RSSI at 0 m. */
    public static Map<String, double[]> aps(int level) {
        Map<String, double[]> aps = new LinkedHashMap<String, double[]>();
        // Level 2 hears A to C 35 dB weaker than level 1 (-75 against -40 at 0 m), which keeps the
        // two levels' scans apart.
        double base = level == 1 ? -40 : -75;
        // Each entry is {metres north, metres east, RSSI at 0 m}.
        aps.put(A, new double[] {0, 0, base});
        aps.put(B, new double[] {9, 9, base});
        aps.put(C, new double[] {9, 0, base});
        if (level == 1) {
            aps.put(D, new double[] {0, 9, base});
        } else {
            aps.put(E, new double[] {4.5, 4.5, -40});
        }
        return aps;
    }

    public static LatLng at(double north, double east) {
        return new LatLng(GRID.distanceToLatitude(north), GRID.distanceToLongitude(east));
    }

    public static double metresBetween(double lat, double lng, double north, double east) {
        return Math.hypot(GRID.latitudeToDistance(lat) - north, GRID.longitudeToDistance(lng) - east);
    }

    public static Map<String, Integer> rssAt(Map<String, double[]> aps, double north, double east) {
        Map<String, Integer> rss = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, double[]> ap : aps.entrySet()) {
            double[] p = ap.getValue();
            // For example, level 1 at (3, 3): A is hypot(3, 3) = 4.24 m away, so -40 - 8.49 =
            // -48.49, which rounds to -48.
            rss.put(ap.getKey(), (int) Math.round(p[2] - 2 * Math.hypot(north - p[0], east - p[1])));
        }
        return rss;
    }

    public static JSONArray fingerprints(Map<String, double[]> aps) throws Exception {
        JSONArray prints = new JSONArray();
        // 16 fingerprints at 0, 3, 6 and 9 m in both directions.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                LatLng p = at(3 * i, 3 * j);
                JSONObject rss = new JSONObject();
                for (Map.Entry<String, Integer> e : rssAt(aps, 3 * i, 3 * j).entrySet()) {
                    rss.put(e.getKey(), e.getValue());
                }
                prints.put(new JSONObject().put("lat", p.lat).put("lng", p.lng).put("rss", rss));
            }
        }
        return prints;
    }

    /** An area {"type": "area", ...} over the rectangle between the two corners, in metres. */
    public static JSONObject area(String behavior, double n0, double e0, double n1, double e1) throws Exception {
        JSONArray ring = new JSONArray();
        // The corners run around the rectangle in order. The ring goes inside an outer array that
        // holds the rings.
        double[][] corners = {{n0, e0}, {n0, e1}, {n1, e1}, {n1, e0}};
        for (double[] c : corners) {
            LatLng p = at(c[0], c[1]);
            ring.put(new JSONArray().put(p.lat).put(p.lng));
        }
        return new JSONObject().put("type", "area").put("behavior", behavior)
                .put("vertexes", new JSONArray().put(ring));
    }

    public static JSONArray ids() {
        return new JSONArray().put(1).put(2);
    }

    public static JSONArray levels() throws Exception {
        return new JSONArray().put(fingerprints(aps(1))).put(fingerprints(aps(2)));
    }

    /** Wifi scan results as a device at the spot on the level would see them. */
    public static List<ScanResult> scanAt(int level, double north, double east) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (Map.Entry<String, Integer> e : rssAt(aps(level), north, east).entrySet()) {
            ScanResult r = new ScanResult();
            // Lower case here and upper case in the fingerprints, so matching must hold across
            // case.
            r.BSSID = e.getKey().toLowerCase();
            r.SSID = "test";
            r.level = e.getValue();
            r.frequency = 2412;
            results.add(r);
        }
        return results;
    }

    /** Reports the scan results as the host's wifi does when a scan completes. */
    public static void deliverScan(Context context, List<ScanResult> results) {
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Scans as at the spot until a fix on its level lands near it. */
    public static boolean scanUntilFixNear(Context context, EngineProbe probe, int level, double north, double east) throws Exception {
        return fixNear(probe, level, north, east, () -> deliverScan(context, scanAt(level, north, east)));
    }

    /**
     * Runs the scan a few times a second until a fix on the level lands within 4.5 m of the spot:
     * at most one fingerprint off, at the test site's 3 m spacing.
     */
    public static boolean fixNear(EngineProbe probe, int level, double north, double east, Runnable scan) throws Exception {
        // Up to 15 s in all. Each try waits up to 5 s for a fix, then pauses 250 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            int before = probe.fixes.size();
            scan.run();
            // A fix on another level or farther away counts as a miss and the scan is repeated,
            // since the level selector can take several scans to switch.
            if (idleUntil(() -> probe.fixes.size() > before) && probe.lastFix().floor == level
                    && metresBetween(probe.lastFix().x, probe.lastFix().y, north, east) < 4.5) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    /** Runs the main looper until the condition holds, while the engine's threads work. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(condition, 5000);
    }

    /** Lets the engine's threads and the main looper run for a second. */
    public static void settle() throws InterruptedException {
        // The condition never holds, so this always runs the full second.
        idleUntil(() -> false, 1000);
    }

    private static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Idles the main looper every 10 ms so broadcasts and posted callbacks run on this thread.
        // A condition that never holds uses up the time and returns false.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private TestSite() {
    }
}
