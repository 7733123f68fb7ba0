package com.zalsalin.indoors.locate;

import java.util.List;

/**
 * Fixed-capacity set of scan entries (BSSID, RSSI and flags).
 */
public class ScanSet {

    private static final String TAG = "nvz_indoors/" + ScanSet.class.getSimpleName();
    //max entries to keep
    public static int MAX_ENTRIES = 50;
    //an infra entry is merged ahead of a wifi entry only if its RSSI exceeds the wifi RSSI by more than this margin
    public static int MERGE_MARGIN = 25;

    public String[] bssids = new String[MAX_ENTRIES];
    //rssi
    public int[] rssi = new int[MAX_ENTRIES];
    //flags
    public int[] flags = new int[MAX_ENTRIES];
    //number of valid entries
    public volatile int size;

    public ScanSet() {
        size = 0;
    }

    public void load(List<String> bssids, List<Integer> rssi, int count) {
        // count caps how many list items are read, and it is clamped to capacity.
        int min = Math.min(MAX_ENTRIES, count);
        for (int idx = 0; idx < min; idx++) {
            this.bssids[idx] = bssids.get(idx);
            this.rssi[idx] = rssi.get(idx);
            // Loaded entries always get flags -1.
            this.flags[idx] = -1;
        }
        this.size = min;
    }

    public void copyFrom(ScanSet otherScans) {
        // This assumes otherScans has no more entries than this set can hold.
        for (int idx = 0; idx < otherScans.size; idx++) {
            this.bssids[idx] = otherScans.bssids[idx];
            this.rssi[idx] = otherScans.rssi[idx];
            this.flags[idx] = otherScans.flags[idx];
        }
        this.size = otherScans.size;
    }

    /**
     * Merges infraScans and wifiScans into resultScans, up to maxEntries entries.
     * Either source may be null.
     */
    public static void merge(ScanSet infraScans, ScanSet wifiScans, ScanSet resultScans, int maxEntries) {
        resultScans.size = 0;
        int infraSize = infraScans != null ? infraScans.size : 0;
        int wifiSize = wifiScans != null ? wifiScans.size : 0;
        if (infraSize == 0 && wifiSize == 0) {
            return;
        }

        int resultIdx = 0;
        int infraIdx = 0;
        int wifiIdx = 0;
        // This is a two-way merge that assumes each source is sorted by RSSI in descending order.
        // When one side runs out, its RSSI is MIN_VALUE, so the other side fills the rest.
        while (resultIdx < maxEntries && resultIdx < MAX_ENTRIES && (infraIdx < infraSize || wifiIdx < wifiSize)) {
            int infraRssi = infraIdx < infraSize ? infraScans.rssi[infraIdx] : Integer.MIN_VALUE;
            int wifiRssi = wifiIdx < wifiSize ? wifiScans.rssi[wifiIdx] : Integer.MIN_VALUE;
            // wifiRssi + 25 can overflow when wifiRssi is MIN_VALUE. When wifi is exhausted, the
            // sum wraps to a large negative value, so infra still wins.
            if (infraRssi > (wifiRssi + MERGE_MARGIN)) {
                resultScans.bssids[resultIdx] = infraScans.bssids[infraIdx];
                resultScans.rssi[resultIdx] = infraScans.rssi[infraIdx];
                resultScans.flags[resultIdx] = infraScans.flags[infraIdx];
                infraIdx++;

            } else {
                resultScans.bssids[resultIdx] = wifiScans.bssids[wifiIdx];
                resultScans.rssi[resultIdx] = wifiScans.rssi[wifiIdx];
                resultScans.flags[resultIdx] = wifiScans.flags[wifiIdx];
                wifiIdx++;
            }
            resultIdx++;
        }
        resultScans.size = resultIdx;
    }

    public void clear() {
        size = 0;
    }

    public int getSize() {
        return size;
    }

}
