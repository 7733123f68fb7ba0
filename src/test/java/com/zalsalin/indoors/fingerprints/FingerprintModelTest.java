/*
 * Tests the fingerprint model built either from JSON fingerprints or from a builder-made
 * IndoorsBundle level. It covers how scan MACs map to model AP indices, which APs are kept, how
 * areas restrict points, how bundle statistics feed interpolation and likelihood, and how new
 * settings replace earlier interpolations. It also checks that malformed fingerprints and filters
 * parse to null.
 */
package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.geofence.FilterParser;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.GeoUtils;
import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;

import java.util.Arrays;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FingerprintModelTest {

    private FingerprintModel level1(JSONArray filters) throws Exception {
        return new FingerprintModel(TestSite.fingerprints(TestSite.aps(1)), filters, new Config());
    }

    @Test
    public void observedApsAreFlaggedWithTheirIndexOrMinusOne() throws Exception {
        FingerprintModel model = level1(null);
        ScanSet scan = new ScanSet();
        // Two of level 1's APs in uppercase colon-free form, with an unknown MAC between them; the
        // returned count is the number matched, 2.
        scan.load(Arrays.asList("A01122334455", "FFFFFFFFFFFF", "D34455667788"), Arrays.asList(-50, -60, -70), 3);

        assertEquals(2, model.mapObservedAps(scan));
        assertEquals((int) model.getMacIndex().get("A01122334455"), scan.flags[0]);
        assertEquals(-1, scan.flags[1]);
        assertEquals((int) model.getMacIndex().get("D34455667788"), scan.flags[2]);
    }

    @Test
    public void apsWithAFlatMapAreLeftOutButBeaconsStay() throws Exception {
        JSONArray prints = new JSONArray();
        // Three fingerprints 3 m apart. The first MAC reads -60 at every one, the non-MAC key
        // reads a flat -70, and the second MAC falls from -50 to -60. Only the flat MAC is
        // dropped, which leaves 2 entries, and the kept MAC is indexed uppercase without colons.
        for (int i = 0; i < 3; i++) {
            LatLng p = TestSite.at(3 * i, 0);
            prints.put(new JSONObject().put("lat", p.lat).put("lng", p.lng).put("rss",
                    new JSONObject().put("aa:bb:cc:dd:ee:01", -60).put("IABCDEF12345", -70).put("aa:bb:cc:dd:ee:02", -50 - 5 * i)));
        }
        FingerprintModel model = new FingerprintModel(prints, null, new Config());

        assertEquals(2, model.getMacIndex().size());
        assertTrue(model.getMacIndex().containsKey("IABCDEF12345"));
        assertTrue(model.getMacIndex().containsKey("AABBCCDDEE02"));
    }

    @Test
    public void areasIncludeAndExcludePoints() throws Exception {
        // The include area covers the 9 m square and the exclude area its south-west 3 m corner.
        // The line filter and the ignore area do not stop (6, 6) passing, although that point lies
        // inside the ignore area.
        JSONArray filters = new JSONArray()
                .put(TestSite.area("include", 0, 0, 9, 9))
                .put(TestSite.area("exclude", 0, 0, 3, 3))
                .put(new JSONObject().put("type", "line").put("behavior", "exclude"))
                .put(TestSite.area("ignore", 4, 4, 9, 9));
        FingerprintModel model = level1(filters);

        LatLng inside = TestSite.at(6, 6);
        LatLng excluded = TestSite.at(1, 1);
        LatLng outside = TestSite.at(12, 6);
        assertTrue(model.allowsPoint(inside.lat, inside.lng));
        assertFalse(model.allowsPoint(excluded.lat, excluded.lng));
        assertFalse(model.allowsPoint(outside.lat, outside.lng));
        // Without filters the point 12 m north passes, so its rejection above comes from the
        // include area.
        assertTrue(level1(null).allowsPoint(outside.lat, outside.lng));
    }

    /**
     * Square grid anchored at the test site's origin. Below, the base grid is 10 cells of size 1
     * and the macro grid one cell of size 10, so both cover the same span.
     */
    private static IndoorsBundle.GridSystem grid(int cells, double size) {
        return new IndoorsBundle.GridSystem.Builder().lat0(TestSite.LAT0).lng0(TestSite.LNG0).rows(cells).cols(cells).size(size).build();
    }

    @Test
    public void bundleStatsKeepTheirFullRange() throws Exception {
        // one AP over two cells: 200 samples at -40 dB beside one at -80 dB, spread 20 dB
        IndoorsBundle.ApMacroCellInfo cells = new IndoorsBundle.ApMacroCellInfo.Builder().ind(0).globalRssAvg(-60f)
                .globalRssStd(20f).cells(Arrays.asList(0, 1)).rssCnt(Arrays.asList(200, 1)).rssAvg(Arrays.asList(-40, -80)).build();
        // Cells 0 and 1 are trained, and both fall in macro cell 0.
        IndoorsBundle.LevelBundle level = new IndoorsBundle.LevelBundle.Builder().levelId(1L).baseGrid(grid(10, 1.0))
                .macroGrid(grid(1, 10.0)).trainedCells(Arrays.asList(0, 1)).trainedMCells(Arrays.asList(0))
                .validCells(ByteString.of(new byte[13])).data(Arrays.asList(new IndoorsBundle.ApData.Builder()
                        .mac("AABBCCDDEEFF").index(0).mCells(Arrays.asList(cells)).build())).build();
        FingerprintModel model = new FingerprintModel(level, new Config());
        ScanSet scan = new ScanSet();
        scan.load(Arrays.asList("AABBCCDDEEFF"), Arrays.asList(-60), 1);

        // Cell 0 keeps its own -40 average rather than being pulled toward -80 or -60. The
        // likelihood of the -60 reading is expected to equal the log of the Gaussian density at
        // -60 with mean -60 and spread 20.
        assertEquals(-40, model.interpolatedRss(0, 0, model.newScratchBuffer()), 0.01);
        assertEquals(Math.log(GeoUtils.gaussianPdf(-60, -60, 20)), model.logLikelihood(0, scan, new boolean[] {true}), 1e-9);
    }

    @Test
    public void newSettingsDropInterpolationsOfTheOldSigma() throws Exception {
        Config wide = new Config();
        wide.interpolationSigma = 6;
        // Same fingerprints twice: model uses default settings and fresh uses sigma 6. At (1, 1),
        // between fingerprints, their values for AP A must differ by more than 0.5; after
        // setSettings, model must match fresh within 0.01.
        FingerprintModel model = level1(null);
        FingerprintModel fresh = new FingerprintModel(TestSite.fingerprints(TestSite.aps(1)), null, wide);
        int ap = model.getMacIndex().get("A01122334455");
        LatLng p = TestSite.at(1, 1);
        int cell = model.createPoint(p.lat, p.lng).index;
        float narrow = model.interpolatedRss(ap, cell, model.newScratchBuffer());
        float expected = fresh.interpolatedRss(fresh.getMacIndex().get("A01122334455"), cell, fresh.newScratchBuffer());
        assertNotEquals(narrow, expected, 0.5);

        model.setSettings(wide);
        assertEquals(expected, model.interpolatedRss(ap, cell, model.newScratchBuffer()), 0.01);
    }

    @Test
    public void unusableFingerprintsAndFiltersAreRejected() throws Exception {
        // A fingerprint without lng, then one with a non-numeric reading, then an area whose only
        // vertex lacks a longitude.
        assertNull(Fingerprint.fromJson(new JSONObject().put("lat", 52.0).put("rss", new JSONObject().put("a", -50))));
        assertNull(Fingerprint.fromJson(new JSONObject().put("lat", 52.0).put("lng", 4.0).put("rss", new JSONObject().put("a", "x"))));
        assertNull(FilterParser.parse(new JSONObject().put("type", "area").put("behavior", "include")
                .put("vertexes", new JSONArray().put(new JSONArray().put(new JSONArray().put(52.0))))));
    }
}
