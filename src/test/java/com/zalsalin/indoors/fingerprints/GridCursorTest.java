/*
 * Checks that GridCursor turns a latitude and longitude into a row, a column and a flat index on a
 * grid anchored at 52.0, 4.0, and that points beyond the grid get -1 as their index. Distances go
 * through the same Projection in both directions, so the expectations read as distances from the
 * origin.
 */
package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.locate.LatLng;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GridCursorTest {
    private final Projection projection = new Projection(52.0, 4.0);
    private final GridCursor.CellGrid grid = new GridCursor.CellGrid(projection, 20.0, 10.0, 1);

    @Test
    public void aPointMapsToTheCellWhoseCentreIsWithinHalfACell() {
        // A point 7.3 north and 12.8 east lands in row 7 and column 12. The index puts rows 21
        // apart, so 7 * 21 + 12 = 159, and the cell centre lies half a unit further on each axis.
        double lat = projection.distanceToLatitude(7.3);
        double lng = projection.distanceToLongitude(12.8);
        GridCursor cell = new GridCursor(grid, lat, lng);

        assertEquals(7, cell.row);
        assertEquals(12, cell.col);
        assertEquals(7 * 21 + 12, cell.index);
        LatLng centre = cell.getCoordinate();
        assertEquals(7.5, projection.latitudeToDistance(centre.lat), 1e-6);
        assertEquals(12.5, projection.longitudeToDistance(centre.lng), 1e-6);
    }

    @Test
    public void pointsOutsideTheGridHaveNoIndex() {
        // Points 11.5 north or 21.5 east of the origin lie outside the grid, and latitude 12,
        // longitude 3 is far from both ranges.
        assertEquals(-1, new GridCursor(grid, projection.distanceToLatitude(11.5), 4.0).index);
        assertEquals(-1, new GridCursor(grid, 52.0, projection.distanceToLongitude(21.5)).index);
        assertEquals(-1, new GridCursor(grid, 12, 3).index);
    }
}
