/*
 * Checks loading a site from in-memory JSON: the level ids, the per-level fingerprint arrays and
 * the per-level filter lists go to startWithJson, and an inline listener records each state the
 * engine reports. The engine comes from getInstance and outlives a single test, so tearDown
 * detaches the listener and later tests cannot add states to this list. Each test passes only once
 * the expected state shows up within the idle wait.
 */
package com.zalsalin.indoors;

import com.zalsalin.indoors.LocationEngine.EngineState;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineJsonTest {
    private final LocationEngine engine = LocationEngine.getInstance();
    private final List<EngineState> states = new ArrayList<EngineState>();
    private final LocationEngine.EngineListener listener = new LocationEngine.EngineListener() {
        @Override
        public void onStateChanged(EngineState newState) {
            states.add(newState);
        }

        @Override
        public void onLocation(LocationEngine.LocationFix fix) {
        }
    };

    @After
    public void tearDown() {
        engine.removeLocationListener(listener);
    }

    private SiteConfig site() {
        SiteConfig site = new SiteConfig();
        site.siteId = "test-site";
        return site;
    }

    @Test
    public void twoLevelsWithAnIncludeAreaLoadToReady() throws Exception {
        engine.addLocationListener(listener);
        // Level 1 gets one include area that spans the whole 9 m grid with a metre to spare on
        // each side, and level 2 gets an empty filter list.
        JSONArray filters = new JSONArray().put(new JSONArray().put(TestSite.area("include", -1, -1, 10, 10)))
                .put(new JSONArray());
        engine.startWithJson(site(), new Config(), TestSite.ids(), TestSite.levels(), filters);

        assertTrue(TestSite.idleUntil(() -> states.contains(EngineState.READY)));
    }

    @Test
    public void arraysOfDifferentLengthOrWrongTypesGiveInvalidJsonData() throws Exception {
        engine.addLocationListener(listener);
        // One id against two fingerprint arrays and one filter list, so the lengths disagree.
        engine.startWithJson(site(), new Config(), new JSONArray().put(1), TestSite.levels(),
                new JSONArray().put(new JSONArray()));

        assertTrue(TestSite.idleUntil(() -> states.contains(EngineState.ERROR)));
        assertEquals(LocationEngine.EngineError.INVALID_JSON_DATA, engine.getErrorCode());

        // Cleared so that the second wait sees only the states of the second start, not the ERROR
        // left by the first.
        states.clear();
        // The lengths now agree, but the second id is a string and both filter entries are JSON
        // nulls, so only the id's type can cause the error.
        engine.startWithJson(site(), new Config(), new JSONArray().put(1).put("two"), TestSite.levels(),
                new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL));
        assertTrue(TestSite.idleUntil(() -> states.contains(EngineState.ERROR)));
        assertEquals(LocationEngine.EngineError.INVALID_JSON_DATA, engine.getErrorCode());
    }
}
