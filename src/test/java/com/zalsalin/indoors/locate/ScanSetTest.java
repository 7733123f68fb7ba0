/*
 * Tests ScanSet.merge, which combines two scans into a result set capped at a given size. The
 * first side is the infra one, and either side may be null.
 */
package com.zalsalin.indoors.locate;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ScanSetTest {

    /**
     * Parses "mac=rssi" strings into the two parallel lists that load takes, with the entry count
     * as its third argument.
     */
    private static ScanSet scan(String... entries) {
        ScanSet set = new ScanSet();
        String[] macs = new String[entries.length];
        Integer[] rssi = new Integer[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split("=");
            macs[i] = parts[0];
            rssi[i] = Integer.parseInt(parts[1]);
        }
        set.load(Arrays.asList(macs), Arrays.asList(rssi), entries.length);
        return set;
    }

    @Test
    public void infraGoesFirstOnlyWhenFarStrongerAndTheResultIsCapped() {
        ScanSet result = new ScanSet();
        // i1 at -40 is far stronger than every w entry and goes first. i2 at -80 is not, so it
        // falls behind all three w entries, even w3 at -90, and the cap of 4 drops it.
        ScanSet.merge(scan("i1=-40", "i2=-80"), scan("w1=-70", "w2=-75", "w3=-90"), result, 4);

        assertEquals(4, result.size);
        assertArrayEquals(new String[] {"i1", "w1", "w2", "w3"}, Arrays.copyOf(result.bssids, 4));
        assertArrayEquals(new int[] {-40, -70, -75, -90}, Arrays.copyOf(result.rssi, 4));
    }

    @Test
    public void eitherSideMayBeMissing() {
        ScanSet result = new ScanSet();
        ScanSet.merge(null, scan("w1=-70"), result, 10);
        assertEquals("w1", result.bssids[0]);
        // The same result object is reused. With no second side, both infra entries are kept in
        // their given order.
        ScanSet.merge(scan("i1=-90", "i2=-95"), null, result, 10);
        assertArrayEquals(new String[] {"i1", "i2"}, Arrays.copyOf(result.bssids, result.size));
    }
}
