/*
 * Checks that GeoUtils.angleDifference takes the 90 degree way round, with the sign following the
 * argument order.
 */
package com.zalsalin.indoors.locate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GeoUtilsTest {

    @Test
    public void headingChangesTakeTheShortWayRound() {
        assertEquals(90, GeoUtils.angleDifference(0, 270), 1e-9);
        assertEquals(-90, GeoUtils.angleDifference(270, 0), 1e-9);
    }
}
