package com.zalsalin.indoors.fingerprints;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One training reading: where it was taken and the signal strength of each AP or beacon heard.
 * JSON form: {"lat": 52.1, "lng": 4.3, "rss": {"00:11:22:33:44:55": -61, "IA1B2C3D4E5F": -70}}.
 */
public class Fingerprint {
    public final double lat;
    public final double lng;
    public final Map<String, Double> rssByMac; // MACs upper case, without colons

    private Fingerprint(double lat, double lng, Map<String, Double> rssByMac) {
        this.lat = lat;
        this.lng = lng;
        this.rssByMac = rssByMac;
    }

    /**
     * Returns null when the reading has no position or no numeric signal strength.
     */
    public static Fingerprint fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optDouble gives NaN for a missing or non-numeric value, hence the NaN checks.
        double lat = json.optDouble("lat");
        double lng = json.optDouble("lng");
        JSONObject rss = json.optJSONObject("rss");
        if (Double.isNaN(lat) || Double.isNaN(lng) || rss == null) {
            return null;
        }
        Map<String, Double> rssByMac = new HashMap<String, Double>();
        for (Iterator<String> keys = rss.keys(); keys.hasNext();) {
            String mac = keys.next();
            // A non-numeric strength drops only that entry, not the whole reading.
            double value = rss.optDouble(mac);
            if (!Double.isNaN(value)) {
                // "00:11:22:33:44:55" becomes "001122334455"; keys without colons are only
                // upper-cased. Keys differing only in colons or case collapse, the one read last
                // winning.
                rssByMac.put(mac.replace(":", "").toUpperCase(), value);
            }
        }
        // A reading whose entries are all non-numeric gives null too.
        return rssByMac.isEmpty() ? null : new Fingerprint(lat, lng, rssByMac);
    }
}
