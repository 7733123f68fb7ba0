/*
 * STAND-IN for the positioning server, which cannot be had here. It serves the one call the
 * library makes, over HTTP on 127.0.0.1 (a free port), from the site data in sample-site.json:
 *
 *   GET /api/v1/sites/{site}/nibundle/?levels=1,2&format=protobuf
 *
 * Basic auth against the site's credentials (401), unknown site 404, levels absent or not
 * numbers or another format 400; levels the site lacks are left out of the bundle. The body is
 * an IndoorsBundle encoded with Wire, gzipped when the request accepts gzip.
 */
package com.zalsalin.indoors.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsalin.indoors.fingerprints.IndoorsBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PositioningServer {
    private static final Pattern PATH = Pattern.compile("/api/v1/sites/([^/]+)/nibundle/?");

    private final HttpServer server;
    private final Map<String, JSONObject> sites = new HashMap<String, JSONObject>();

    /** Starts the server with the sample site: "sample", user "demo", password "demo-secret". */
    public static PositioningServer start() throws Exception {
        return new PositioningServer(PositioningServer.class.getResourceAsStream("sample-site.json"));
    }

    /** Starts the server with other site data, in the form of sample-site.json. */
    public PositioningServer(InputStream siteData) throws Exception {
        JSONArray list = new JSONObject(new String(siteData.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("sites");
        for (int i = 0; i < list.length(); i++) {
            sites.put(list.getJSONObject(i).getString("siteId"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give SiteConfig.baseUrl / SiteDataClient.setBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            JSONObject site = path.matches() ? sites.get(path.group(1)) : null;
            if (site == null) {
                send(exchange, 404, null);
                return;
            }
            String credentials = site.getString("username") + ":" + site.getString("password");
            String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.US_ASCII));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"positioning\"");
                send(exchange, 401, null);
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            List<Long> levelIds = new ArrayList<Long>();
            try {
                for (String id : query.get("levels").split(",")) {
                    levelIds.add(Long.parseLong(id.trim()));
                }
            } catch (RuntimeException e) {
                levelIds = null;
            }
            if (levelIds == null || !"protobuf".equals(query.get("format"))) {
                send(exchange, 400, null);
                return;
            }
            byte[] body = bundle(site.getJSONArray("levels"), levelIds).toByteArray();
            String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (encoding != null && encoding.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().add("Content-Type", "application/x-protobuf");
            send(exchange, 200, body);
        } catch (Exception e) {
            send(exchange, 500, null);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    private static IndoorsBundle bundle(JSONArray levels, List<Long> levelIds) throws Exception {
        List<IndoorsBundle.LevelBundle> bundles = new ArrayList<IndoorsBundle.LevelBundle>();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            if (!levelIds.contains(level.getLong("levelId"))) {
                continue;
            }
            List<IndoorsBundle.ApData> aps = new ArrayList<IndoorsBundle.ApData>();
            JSONArray data = level.getJSONArray("data");
            for (int j = 0; j < data.length(); j++) {
                JSONObject ap = data.getJSONObject(j);
                List<IndoorsBundle.ApMacroCellInfo> mCells = new ArrayList<IndoorsBundle.ApMacroCellInfo>();
                JSONArray cells = ap.getJSONArray("mCells");
                for (int k = 0; k < cells.length(); k++) {
                    JSONObject cell = cells.getJSONObject(k);
                    mCells.add(new IndoorsBundle.ApMacroCellInfo.Builder()
                            .ind(cell.getInt("ind"))
                            .globalRssAvg((float) cell.getDouble("globalRssAvg"))
                            .globalRssStd((float) cell.getDouble("globalRssStd"))
                            .cells(ints(cell.getJSONArray("cells")))
                            .rssCnt(ints(cell.getJSONArray("rssCnt")))
                            .rssAvg(ints(cell.getJSONArray("rssAvg")))
                            .build());
                }
                aps.add(new IndoorsBundle.ApData.Builder().mac(ap.getString("mac")).index(ap.getInt("index")).mCells(mCells).build());
            }
            bundles.add(new IndoorsBundle.LevelBundle.Builder()
                    .levelId(level.getLong("levelId"))
                    .baseGrid(grid(level.getJSONObject("baseGrid")))
                    .macroGrid(grid(level.getJSONObject("macroGrid")))
                    .trainedCells(ints(level.getJSONArray("trainedCells")))
                    .trainedMCells(ints(level.getJSONArray("trainedMCells")))
                    .validCells(ByteString.decodeBase64(level.getString("validCells")))
                    .data(aps)
                    .build());
        }
        return new IndoorsBundle.Builder().levelBundle(bundles).build();
    }

    private static IndoorsBundle.GridSystem grid(JSONObject grid) throws Exception {
        return new IndoorsBundle.GridSystem.Builder()
                .lat0(grid.getDouble("lat0"))
                .lng0(grid.getDouble("lng0"))
                .rows(grid.getInt("rows"))
                .cols(grid.getInt("cols"))
                .size(grid.getDouble("size"))
                .build();
    }

    private static List<Integer> ints(JSONArray array) throws Exception {
        List<Integer> ints = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            ints.add(array.getInt(i));
        }
        return ints;
    }
}
