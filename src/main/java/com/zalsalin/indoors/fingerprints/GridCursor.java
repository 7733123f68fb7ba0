/*
 * Maps geographic coordinates onto a rectangular grid of square cells and moves over it by row,
 * column and flat index. CellGrid holds the sizing and a Projection that converts between
 * latitude/longitude and distances in cellSize units, and it numbers cells row-major. GridCursor
 * keeps row, col and index in step through its setters, and collectRing lists the cells on a
 * square ring around the cursor.
 */
package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.locate.LatLng;

public class GridCursor {

    public static class CellGrid {

	public final Projection projection;
	public final int cols, rows;
	public final double cellSize;

	public CellGrid(Projection projection, int cols, int rows, double size) {
	    this.projection = projection;
	    this.cols = cols;
	    this.rows = rows;
	    this.cellSize = size;
	}

	public CellGrid(Projection projection, double w, double h, double size) {
	    this.projection = projection;
	    // One extra column and row are added on top of the truncated quotient, e.g. w = 10, size =
	    // 3 gives 1 + 3 = 4 columns, and w = 9 also gives 4.
	    this.cols = 1 + (int) (w / size);
	    this.rows = 1 + (int) (h / size);
	    this.cellSize = size;
	}

	public int cellCount() {
	    return cols * rows;
	}

	public int indexOf(int row, int col) {
	    // Row-major numbering, -1 when out of bounds: with 4 cols, (2, 1) gives 2*4+1 = 9.
	    return (row >= 0 && row < rows && col >= 0 && col < cols) ? (row * cols + col) : -1;
	}

	public LatLng cellCenter(int index) {
	    // Inverse of indexOf, with the center half a cell past the cell's start: index 9 with 4
	    // cols is row 2, col 1, at distances 2.5 and 1.5 cells.
	    int r = index / cols;
	    int c = index - (r * cols);
	    return new LatLng(projection.distanceToLatitude(r * cellSize + cellSize / 2), projection.distanceToLongitude(c * cellSize + cellSize / 2));
	}

	@Override
	public String toString() {
	    return String.format("%d x %d, size %.1f", cols, rows, cellSize);
	}
    }

    public final CellGrid grid;
    /**
     * Public and writable; assigning row or col directly leaves index stale, so use setRowCol,
     * setIndex or setLocation.
     */
    public int row, col;
    public int index;

    public GridCursor(CellGrid grid) {
	this.grid = grid;
	this.row = 0;
	this.col = 0;
	index = 0;
    }

    public GridCursor(CellGrid grid, int row, int col) {
	this.grid = grid;
	setRowCol(row, col);
    }

    public GridCursor(CellGrid grid, int index) {
	this.grid = grid;
	setIndex(index);
    }

    public GridCursor(CellGrid grid, double lat, double lng) {
	this.grid = grid;
	setLocation(lat, lng);
    }

    /**
     * The int cast truncates toward zero, so a small negative distance still maps to row or col 0
     * even though it lies outside the grid.
     */
    public void setLocation(double lat, double lng) {
	this.row = (int) (grid.projection.latitudeToDistance(lat) / grid.cellSize);
	this.col = (int) (grid.projection.longitudeToDistance(lng) / grid.cellSize);
	this.index = grid.indexOf(row, col);
    }

    public LatLng getCoordinate() {
	return grid.cellCenter(index);
    }

    public void setIndex(int i) {
	this.row = i / grid.cols;
	this.col = i - (row * grid.cols);
	this.index = grid.indexOf(row, col);
    }

    public void setRowCol(int r, int c) {
	this.row = r;
	this.col = c;
	this.index = grid.indexOf(row, col);
    }

    public float distanceTo(GridCursor other) {
	// Straight-line distance in cell steps scaled by this cursor's cellSize: 3 rows and 4 cols
	// apart gives 5 * cellSize.
	return (float) (grid.cellSize * Math.sqrt((row - other.row) * (row - other.row) + (col - other.col) * (col - other.col)));

    }

    public float distanceToRowCol(int r, int c) {
	return (float) (grid.cellSize * Math.sqrt((row - r) * (row - r) + (col - c) * (col - c)));
    }

    // Writes the indices of the valid cells on the square ring at the given distance into buffer; returns their count.
    int collectRing(int size, int[] buffer) {
	int rv = 0;

	if (size == 0) {
	    if (index != -1) {
		buffer[0] = index;
		return 1;
	    }
	    return 0;
	}

	// Each side takes the 2*size-1 cells between its corners, which are added separately below, so
	// an in-bounds ring yields 8*size indices (8 for size 1) and the buffer must hold that many.
	for (int i = 1 - size; i < size; ++i) {
	    int offs;
	    // left side
	    if ((offs = grid.indexOf(row + i, col - size)) != -1)
		buffer[rv++] = offs;
	    // right side
	    if ((offs = grid.indexOf(row + i, col + size)) != -1)
		buffer[rv++] = offs;
	    // top side
	    if ((offs = grid.indexOf(row - size, col + i)) != -1)
		buffer[rv++] = offs;
	    // bot side
	    if ((offs = grid.indexOf(row + size, col + i)) != -1)
		buffer[rv++] = offs;
	}

	int offs;

	// top left
	if ((offs = grid.indexOf(row - size, col - size)) != -1)
	    buffer[rv++] = offs;
	// top right
	if ((offs = grid.indexOf(row - size, col + size)) != -1)
	    buffer[rv++] = offs;
	// bot left
	if ((offs = grid.indexOf(row + size, col - size)) != -1)
	    buffer[rv++] = offs;
	// bot right
	if ((offs = grid.indexOf(row + size, col + size)) != -1)
	    buffer[rv++] = offs;

	return rv;
    }

    @Override
    public String toString() {
	return String.format("%d, %d (%d)", row, col, index);
    }
}
