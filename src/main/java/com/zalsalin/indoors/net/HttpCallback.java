/*
 * Holds the outcome of one HTTP request and hands it to a subclass. handleResponse runs first and
 * fills response, body and parsed JSON, or sets error. Afterwards dispatchResult calls onSuccess
 * or onFailure. A null error is the success flag, so any step that sets error turns the result
 * into a failure. The ResponseType given at construction decides whether the body is parsed into
 * jsonObject, into jsonArray, or left as raw bytes.
 */
package com.zalsalin.indoors.net;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpCallback {
    public static final String TAG = "nvz_indoors/" + HttpCallback.class.getSimpleName();

    public enum ResponseType {
        JSON_OBJECT,
        JSON_ARRAY,
        BYTE_ARRAY
    }

    private final ResponseType responseType;
    public HttpResponse response;
    public String error;
    public long requestTime;
    public long responseTime;

    public String contentEncoding;

    public byte[] body;    // response body
    public JSONObject jsonObject;
    public JSONArray jsonArray;

    public HttpCallback(ResponseType responseType) {
        this.responseType = responseType;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /* template methods to override */
    protected void onSuccess() {
    }

    protected void onFailure() {
    }
    /* end for template method to override */

    protected void handleResponse(HttpRequest request, HttpResponse response,
                                  Exception exception) {
        // On a transport exception, response, body and JSON stay unset and only error is recorded.
        if (exception != null) {
            error = exception.toString();
            return;
        }

        this.response = response;
        // Only status 200 reads the body. Any other code, including other 2xx codes, stores the
        // status line as the error.
        if (response.getStatusLine().getStatusCode() == 200) {
            boolean hasReadBody = readBody(response.getEntity());

            // BYTE_ARRAY keeps the raw body. If the read failed, readBody has already set error,
            // and parsing is skipped.
            if (hasReadBody && (responseType == ResponseType.JSON_ARRAY || responseType == ResponseType.JSON_OBJECT)) {
                    try {
                        if (responseType == ResponseType.JSON_OBJECT) {
                            // A JSON parse failure replaces success with an error, and no partial
                            // object is kept.
                            jsonObject = new JSONObject(new String(body, "UTF8"));
                        } else {
                            jsonArray = new JSONArray(new String(body, "UTF8"));
                        }
                    } catch (Exception e) {
                        error = e.toString();
                        return;
                    }
                }
        } else {
            error = response.getStatusLine().toString();
        }
    }

    /**
     * WARNING: This method is run in UI thread
     */
    protected void dispatchResult() {
        // error is non-null after an exception, a non-200 status, a failed body read or a JSON
        // parse failure.
        if (error != null) {
            onFailure();
        } else {
            onSuccess();
        }
    }

    private boolean readBody(HttpEntity entity) {
        ByteArrayOutputStream ostream = null;
        GZIPInputStream gzipInputStream = null;
        try {
            // The Content-Encoding header is compared to gzip without regard to case. Without that
            // header, the entity bytes are taken as they are.
            if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
                contentEncoding = "gzip";
                final int bufferSize = 1024;
                byte[] resultBuffer = new byte[bufferSize];
                gzipInputStream = new GZIPInputStream(entity.getContent());
                ostream = new ByteArrayOutputStream();
                int len = 0;
                // len starts at 0, so the first write adds nothing. Each chunk is written on the
                // next pass, and the loop stops when read returns -1.
                while(len != -1){
                    ostream.write(resultBuffer, 0 , len);
                    len = gzipInputStream.read(resultBuffer);
                }
                this.body = ostream.toByteArray();
            } else {
                this.body = EntityUtils.toByteArray(entity);
            }
            // responseTime is set only after the body was read in full.
            responseTime = System.currentTimeMillis();
        } catch (Exception e) {
            error = e.toString();
            return false;
        } finally {
            // Errors on close are ignored, so they cannot turn a completed read into a failure.
            try {
                if (gzipInputStream != null)
                    gzipInputStream.close();
                if(ostream != null)
                    ostream.close();
            } catch (Exception e) {
                //ignore
            }
        }
        return true;
    }

}
