package com.talrino.android.zalsalin;

import android.app.Application;

import com.zalsalin.indoors.LocationEngine;
import com.zalsalin.indoors.TestSite;
import com.zalsalin.indoors.stub.PositioningServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The library's start, as a host app runs it: the indoors client on level 1 of the sample site,
 * served by the server's stand-in, with wifi scans as a device at the site would report them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalsalinIndoorsExampleTest {

    @Test
    public void printsFixes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Serves the sample site on a local URL for the client to load.
        PositioningServer server = PositioningServer.start();

        ZalsalinIndoorsSettings settings = new ZalsalinIndoorsSettings();
        settings.indoorsServerURL = server.url();
        settings.indoorsUsername = "demo";
        settings.indoorsPassword = "demo-secret";
        settings.indoorsSiteID = "sample";
        settings.indoorsLevelID = "1";
        // Debug logging on, so the status listener prints filter and scan figures too.
        settings.indoorsDebugLogEnabled = true;
        ZalsalinIndoors indoors = new ZalsalinIndoors(context, settings);
        List<LocationEngine.LocationFix> fixes = new ArrayList<LocationEngine.LocationFix>();
        indoors.start(new ResultCallback<LocationEngine.LocationFix, LocationEngine.EngineError>() {
            @Override
            public void onResult(LocationEngine.LocationFix fix) {
                System.out.println(fix);
                fixes.add(fix);
            }

            @Override
            public void onError(LocationEngine.EngineError error) {
                System.out.println("error: " + error);
            }
        });

        // the device stands in the level's north-east corner; its wifi reports a scan
        for (int scan = 0; scan < 5; scan++) {
            int before = fixes.size();
            TestSite.deliverScan(context, TestSite.scanAt(1, 9, 9));
            // The result is ignored here; a scan without a fix shows in the count asserted below.
            TestSite.idleUntil(() -> fixes.size() > before);
        }
        // The client stops before its server, so no load is left half done.
        indoors.stop();
        server.stop();

        assertTrue(fixes.size() >= 5);
        // Fixes carry the level and site the settings asked for: level "1" of "sample".
        assertTrue(fixes.stream().allMatch(fix -> fix.floor == 1 && "sample".equals(fix.siteId)));
    }
}
