/*
 * Runs the engine against a local stub positioning server. Each test builds a site that points at
 * the stub's URL, starts a network load, waits until the probe records READY or ERROR, and then
 * checks the state and the error code. setUp starts the stub and attaches the probe. tearDown
 * stops the engine, detaches the probe and stops the stub, so no test inherits another test's
 * server or listener.
 */
package com.zalsalin.indoors;

import android.content.Context;

import com.zalsalin.indoors.LocationEngine.EngineError;
import com.zalsalin.indoors.LocationEngine.EngineState;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;
import com.zalsalin.indoors.stub.PositioningServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineNetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationEngine engine = LocationEngine.getInstance();
    private final EngineProbe probe = new EngineProbe();
    private PositioningServer server;

    @Before
    public void setUp() throws Exception {
        server = PositioningServer.start();
        engine.addLocationListener(probe);
    }

    @After
    public void tearDown() {
        engine.stop();
        engine.removeLocationListener(probe);
        server.stop();
    }

    /**
     * Level ids arrive as varargs; passing none gives an empty list, which the test later expects
     * to end in INVALID_REQUEST.
     */
    private SiteConfig site(String siteId, String password, Integer... levels) {
        SiteConfig site = new SiteConfig();
        site.baseUrl = server.url();
        site.siteId = siteId;
        site.username = "demo";
        site.password = password;
        site.levelIds = Arrays.asList(levels);
        return site;
    }

    /**
     * Clears the probe's states first, so the READY or ERROR from an earlier load cannot end the
     * wait. The wait's own result is ignored: on a timeout the method returns whatever state came
     * last, and the caller's assert fails.
     */
    private EngineState load(SiteConfig site) throws Exception {
        probe.states.clear();
        engine.startWithNetwork(site, new Config());
        TestSite.idleUntil(() -> probe.states.contains(EngineState.READY) || probe.states.contains(EngineState.ERROR));
        return probe.states.get(probe.states.size() - 1);
    }

    @Test
    public void theSiteLoadsFromTheServerAndWifiScansGiveFixes() throws Exception {
        assertEquals(EngineState.READY, load(site("sample", "demo-secret", 1, 2)));

        engine.start2(context, null);
        // Needs a level-1 fix within 4.5 m of the spot 9 m north and 9 m east, the grid's far
        // corner.
        assertTrue(TestSite.scanUntilFixNear(context, probe, 1, 9, 9));
        assertEquals("sample", probe.lastFix().siteId);
    }

    @Test
    public void serverAnswersBecomeErrorCodes() throws Exception {
        // Each load changes one input against the same stub: a wrong password, a different site
        // id, a level 3 next to level 1, and an empty level list.
        assertEquals(EngineState.ERROR, load(site("sample", "wrong", 1, 2)));
        assertEquals(EngineError.INVALID_ACCOUNT, engine.getErrorCode());
        assertEquals(EngineState.ERROR, load(site("elsewhere", "demo-secret", 1)));
        assertEquals(EngineError.LEVEL_NOT_FOUND, engine.getErrorCode());
        assertEquals(EngineState.ERROR, load(site("sample", "demo-secret", 1, 3)));
        assertEquals(EngineError.MISSING_TRAINING, engine.getErrorCode());
        SiteConfig noLevels = site("sample", "demo-secret");
        assertEquals(EngineState.ERROR, load(noLevels));
        assertEquals(EngineError.INVALID_REQUEST, engine.getErrorCode());

        SiteConfig nobody = site("sample", "demo-secret", 1);
        // Port 0 makes the OS pick a free port. The socket is closed before the load, so nothing
        // listens there and the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            nobody.baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertEquals(EngineState.ERROR, load(nobody));
        assertEquals(EngineError.NETWORK_ERROR, engine.getErrorCode());

        // a level whose first AP has an index past the level's AP count
        JSONObject data = new JSONObject(new String(PositioningServer.class.getResourceAsStream("sample-site.json").readAllBytes(),
                StandardCharsets.UTF_8));
        data.getJSONArray("sites").getJSONObject(0).getJSONArray("levels").getJSONObject(0).getJSONArray("data")
                .getJSONObject(0).put("index", 99);
        // The old stub is stopped before the new one replaces it. site() reads server.url() again,
        // so the next load goes to the stub that serves the edited JSON.
        server.stop();
        server = new PositioningServer(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(EngineState.ERROR, load(site("sample", "demo-secret", 1)));
        assertEquals(EngineError.NETWORK_ERROR, engine.getErrorCode());
    }
}
