/*
 * Runs FingerprintMatcher over a two-level test site to check which level it picks from a Wi-Fi
 * scan, and when it moves to the other level. Each test builds one FingerprintModel per level from
 * TestSite data and wraps a single scan in a ScanTracker. It then calls locate with a step count,
 * an empty beacon tracker and that scan tracker, and asserts both the int that locate returns and
 * getCurrentLevel.
 */
package com.zalsalin.indoors.locate;

import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.fingerprints.FingerprintModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FingerprintMatcherTest {

    /**
     * Maps level ids 1 and 2 to models built from each level's TestSite access points. Both models
     * share the config that the matcher is given.
     */
    private static Map<Integer, FingerprintModel> testSite(Config config) throws Exception {
        Map<Integer, FingerprintModel> levels = new HashMap<Integer, FingerprintModel>();
        levels.put(1, new FingerprintModel(TestSite.fingerprints(TestSite.aps(1)), null, config));
        levels.put(2, new FingerprintModel(TestSite.fingerprints(TestSite.aps(2)), null, config));
        return levels;
    }

    /**
     * Builds a tracker that holds one scan. Colons are stripped from each MAC before loading, and
     * the same MAC list is passed to recordScan along with the ScanSet. Entries follow the map's
     * iteration order.
     */
    private static ScanTracker tracker(Map<String, Integer> rss) {
        List<String> macs = new ArrayList<String>();
        List<Integer> levels = new ArrayList<Integer>();
        for (Map.Entry<String, Integer> e : rss.entrySet()) {
            macs.add(e.getKey().replace(":", ""));
            levels.add(e.getValue());
        }
        ScanSet scan = new ScanSet();
        scan.load(macs, levels, macs.size());
        ScanTracker tracker = new ScanTracker();
        tracker.recordScan(macs, scan);
        return tracker;
    }

    @Test
    public void picksTheBetterLevelThenSwitchesOnlyPastTheMargin() throws Exception {
        Config config = new Config();
        Map<Integer, FingerprintModel> levels = testSite(config);
        // Two matchers share the same models and config, so one scan can be compared with no steps
        // pending (still) and with three (walking).
        FingerprintMatcher still = new FingerprintMatcher(config, levels);
        FingerprintMatcher walking = new FingerprintMatcher(config, levels);
        ScanTracker beacons = new ScanTracker();
        // A scan taken at 0, 0 among level 1's access points, so level 1 wins outright on the
        // first call.
        ScanTracker level1 = tracker(TestSite.rssAt(TestSite.aps(1), 0, 0));

        assertEquals(1, still.locate(0, beacons, level1));
        assertEquals(1, walking.locate(0, beacons, level1));
        assertEquals(1, still.getCurrentLevel());

        // A, B and C only, at strengths level 2 fits a little better: 4.8 apart, within the
        // margin of 2 + 4, but past the margin of 2 alone that applies while steps are pending.
        Map<String, Integer> between = new HashMap<String, Integer>();
        between.put(TestSite.A, -74);
        between.put(TestSite.B, -74);
        between.put(TestSite.C, -74);
        Thread.sleep(5100); // the selectors' next full evaluation
        // With no steps pending, the 4.8 gap stays inside the wider margin, so still keeps level 1
        // even though level 2 now scores higher.
        assertEquals(0, still.locate(0, beacons, tracker(between)));
        assertEquals(1, still.getCurrentLevel());
        assertTrue(still.getScores().get(2) > still.getScores().get(1));
        // Three steps pending narrow the margin, so the same scan moves walking to level 2.
        assertEquals(1, walking.locate(3, beacons, tracker(between)));
        assertEquals(2, walking.getCurrentLevel());
    }

    @Test
    public void aScanTheLevelsShareNoEntryOfStillPicksALevelAndNoLevelsPickNone() throws Exception {
        Config config = new Config();
        Map<Integer, FingerprintModel> levels = testSite(config);
        Map<String, Integer> apart = new HashMap<String, Integer>(); // D only on level 1, E only on level 2
        apart.put(TestSite.D, -60);
        apart.put(TestSite.E, -50);

        FingerprintMatcher matcher = new FingerprintMatcher(config, levels);
        // The two levels share no entry of this scan, yet a level is still chosen, and it is one
        // of the keys in the model map.
        assertEquals(1, matcher.locate(0, new ScanTracker(), tracker(apart)));
        assertTrue(levels.containsKey(matcher.getCurrentLevel()));
        // With an empty model map there is nothing to pick, and locate gives 0.
        FingerprintMatcher none = new FingerprintMatcher(config, new HashMap<Integer, FingerprintModel>());
        assertEquals(0, none.locate(0, new ScanTracker(), tracker(apart)));
    }
}
