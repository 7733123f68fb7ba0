/*
 * Starts the indoors client against the local positioning server with a wrong password. The
 * callback must see exactly one INVALID_ACCOUNT error and no fix, even after a wifi scan is
 * delivered.
 */
package com.talrino.android.zalsalin;

import com.zalsalin.indoors.LocationEngine;
import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.stub.PositioningServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalsalinIndoorsTest {

    @Test
    public void aWrongPasswordEndsInInvalidAccountAndNoFix() throws Exception {
        PositioningServer server = PositioningServer.start();
        ZalsalinIndoorsSettings settings = new ZalsalinIndoorsSettings();
        settings.indoorsServerURL = server.url();
        settings.indoorsUsername = "demo";
        settings.indoorsPassword = "guess";
        settings.indoorsSiteID = "sample";
        settings.indoorsLevelID = "1";
        List<Object> results = new ArrayList<Object>();
        ZalsalinIndoors indoors = new ZalsalinIndoors(RuntimeEnvironment.getApplication(), settings);
        indoors.start(new ResultCallback<LocationEngine.LocationFix, LocationEngine.EngineError>() {
            @Override
            public void onResult(LocationEngine.LocationFix fix) {
                results.add(fix);
            }

            @Override
            public void onError(LocationEngine.EngineError error) {
                results.add(error);
            }
        });
        // Waits for the first callback, which must be the error from the failed load.
        TestSite.idleUntil(() -> !results.isEmpty());
        // A scan at a point the site knows would give a fix if the engine had loaded; settle lets
        // any such fix arrive before the check.
        TestSite.deliverScan(RuntimeEnvironment.getApplication(), TestSite.scanAt(1, 9, 9));
        TestSite.settle();
        server.stop();

        assertEquals(List.of(LocationEngine.EngineError.INVALID_ACCOUNT), results);
    }
}
