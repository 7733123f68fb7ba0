/*
 * Sends requests to the indoor positioning API on background threads and reports each result
 * through an HttpCallback. fetchNibundle builds the request path. executeAsync runs performRequest
 * in an AsyncTask and, in onPostExecute, calls dispatchResult on the main thread. The host, user
 * agent and credentials are volatile, so values set on one thread are seen by later background
 * requests. Each request creates its own DefaultHttpClient and shuts down its connection manager
 * once the callback has handled the response.
 */
package com.zalsalin.indoors.net;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * REST client for the indoor positioning API.
 */
public class SiteDataClient {
    public static final String TAG = "nvz_indoors/" + SiteDataClient.class.getSimpleName();

    private static final HttpHost PRIMARY_HOST = new HttpHost("api.locator.example", 443, "https");
    private static final HttpHost DEV_HOST = new HttpHost("192.168.10.185", 8080, "http");

    private volatile HttpHost baseHost = PRIMARY_HOST;
    private volatile String userAgent;

    private volatile UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("", "");


    /**
     * A URL without an explicit port gives -1 from getPort. A malformed URL resets the host to the
     * primary host instead of keeping the previous one.
     */
    public void setBaseUrl(String url) {
        try {
            URL u = new URL(url);
            baseHost = new HttpHost(u.getHost(), u.getPort(), u.getProtocol());
        } catch (MalformedURLException e) {
            baseHost = PRIMARY_HOST;
            return;
        }
    }

    public void setCredentials(String apiKey, String secretKey) {
        // A null secret becomes an empty string. apiKey is passed on unchanged.
        credentials = new UsernamePasswordCredentials(apiKey, secretKey != null ? secretKey : "");
    }

    public void fetchNibundle(String siteKey, String levels,
                              HttpCallback responseHandler) {
        // siteKey and levels are inserted without encoding, so callers must pass values that are
        // already safe to use in a URL.
        String uriString = "/api/v1/sites/" + siteKey + "/nibundle/?levels=" + levels + "&format=protobuf";
        executeAsync(new HttpGet(uriString), responseHandler);
    }

    /**
     * Runs the request on its own AsyncTask and dispatches the result on the UI thread.
     */
    private void executeAsync(final HttpRequest request,
                              final HttpCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // performRequest catches its own exceptions, so a failure is still recorded on the
                // callback before onPostExecute dispatches it.
                performRequest(request, callback);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                callback.dispatchResult();
            }
        }.execute();
    }

    private void performRequest(HttpRequest request, HttpCallback callback) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            if (userAgent != null)
                request.setHeader("User-Agent", userAgent);
            request.addHeader("Accept-Encoding", "gzip");
            // Adds a Basic Authorization header built from the current credentials, with false
            // meaning it is not a proxy header.
            request.addHeader(BasicScheme.authenticate(credentials, "US-ASCII", false));
            callback.requestTime = System.currentTimeMillis();
            // The relative path is resolved against baseHost as read at this moment, so setBaseUrl
            // affects only requests that run later.
            HttpResponse response = client.execute(baseHost, request);
            callback.handleResponse(request, response, null);
        } catch (Exception e) {
            // This also catches exceptions thrown by handleResponse itself, which then records
            // them as the error.
            callback.handleResponse(request, null, e);
        } finally {
            // Shutdown comes after handleResponse has read the body, since that read still uses
            // the connection.
            client.getConnectionManager().shutdown();
        }
    }

}
