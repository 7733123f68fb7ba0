package com.zalsalin.indoors.fingerprints;

import android.util.SparseIntArray;

import com.zalsalin.indoors.fingerprints.GridCursor.CellGrid;
import com.zalsalin.indoors.geofence.Area;
import com.zalsalin.indoors.geofence.FilterParser;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.GeoUtils;
import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;

import android.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FingerprintModel {
	private static final String TAG = "nvz_indoors/"+FingerprintModel.class.getSimpleName();

	public static class CellScore {
		public double value = Double.NaN; // the likelihood value
		public int count = 0; // the number of wifi measurements used to
								// compute this likelihood
	}

	
	private volatile Config settings;
	private Map<String,Integer> macIndex;
	private int apCount;
	private int[] trainedCells; // list of trained base cells
	private int[] trainedMCells; // list of trained mcells
	private int[][] cellsByMacro; // the trained cells in each macro-cell
	private volatile double sigmaSq;
	private volatile double maxDist; // max distance to query other cells in RSS interpolation
	private ArrayList<Area> filters; // include/exclude filters applied to this model
	private boolean hasInclude; // does the filter list have any INCLUDE-type filters?
	private byte[] validBits; // bits marking allowed cells
	private byte[] checkedBits; // bits marking which cells have been tested
	private Projection projection; // y,x = projection.latitudeToDistance(lat), projection.longitudeToDistance(lng)
	private CellGrid baseGrid; // the base cell grid
	private CellGrid macroGrid; // the macro-cell grid
	private HashSet<Integer>[] apSetsByMacro; // sets of AP indices with data in each mcell
	private ApCellData[][] apStats; // rss stats per AP per macro-cell [apInd][mcellInd]
	private Map<String,Integer> apIndexByMac; // map(mac --> AP index)
	private LruCache<String,Short> rssCache;
		
	
	public FingerprintModel(JSONArray fingerprints, JSONArray filters, Config settings) {
		this.settings = settings;
		// Weights fall off as exp(-d²/sigmaSq), so sigmaSq holds 2·sigma². For example, sigma 2
		// gives sigmaSq 8.
		sigmaSq = 2*settings.interpolationSigma*settings.interpolationSigma;
		// maxDist is the distance at which the weight drops to 0.05, since -ln(0.05) is about 3.0.
		// With sigmaSq 8 that gives sqrt(24), about 4.9 cells.
		maxDist = Math.sqrt(-sigmaSq*Math.log(0.05));
		rssCache = new LruCache<String, Short>(5000);
		// This order matters. parseFingerprints creates the projection and both grids, and every
		// later step indexes cells through them.
		List<Fingerprint> prints = parseFingerprints(fingerprints);
		buildCellIndex(prints);
		HashMap<String,Double> minMap = new HashMap<String,Double>(); // map(mac --> minRss)
		HashMap<String, Double> maxMap = new HashMap<String, Double>(); // map(mac --> maxRss)
		HashMap<String, SparseIntArray> countMap = new HashMap<String, SparseIntArray>(); // map(mac --> (cellInd --> cellCount))
		HashMap<String, SparseIntArray> sumMap = new HashMap<String, SparseIntArray>(); // map(mac --> (cellInd --> rssSum))
		accumulateStats(prints, minMap, maxMap, countMap, sumMap);			
		// The AP index must exist before buildApStats, which sizes apStats by apCount and skips
		// MACs that were filtered out.
		computeApIndex(minMap, maxMap);
		buildApStats(countMap, sumMap);		
		parseFilters(filters);
		// This gives one bit per base cell, rounded up with one spare byte. For example, 16 cells
		// use 3 bytes.
		validBits = new byte[1+baseGrid.cellCount()/8]; // defaults to all false
		checkedBits = new byte[1+baseGrid.cellCount()/8]; // defaults to all false
	}
	
	
	public FingerprintModel(IndoorsBundle.LevelBundle bundle, Config settings) {
		try {
			this.settings = settings;
			sigmaSq = 2*settings.interpolationSigma*settings.interpolationSigma;
			maxDist = Math.sqrt(-sigmaSq*Math.log(0.05));
			rssCache = new LruCache<String, Short>(5000);
			initGrids(bundle);
			loadTrainedCells(bundle);
			loadApData(bundle);
			loadValidCells(bundle);
		} catch (Exception ex) {
			throw new IllegalArgumentException("unusable level bundle", ex);
		}
	}
	
	
	/**
	 * sigmaSq and maxDist are recomputed here because they are derived from interpolationSigma and
	 * must stay in step with it, and so are the interpolations cached with the old sigma dropped.
	 */
	public void setSettings(Config settings) {
		this.settings = settings;
		sigmaSq = 2*settings.interpolationSigma*settings.interpolationSigma;
		maxDist = Math.sqrt(-sigmaSq*Math.log(0.05));
		rssCache.evictAll();
	}
	
	
	/**
	 * Selects a random trained cell from the given macro-cell, and
	 * returns the coordinate of the cell center.  No wifi signal
	 * check is performed.
	 */
	public LatLng randomCellLocation(int macroCell) {
		// This assumes the macro-cell has at least one trained cell. An empty array yields index 0
		// and fails on access.
		int ind = (int)(Math.random()*cellsByMacro[macroCell].length);
		int cellInd = cellsByMacro[macroCell][ind];
		return baseGrid.cellCenter(cellInd);
	}
	
	
	/**
	 * Computes the likelihood at a location in the grid using the given list of APs.
	 * If the given list of APs is empty, then a likelihood of 1 is returned.
	 */
	public void computeLikelihood(ScanSet observedAps, byte adjust, GridCursor cellPoint, CellScore result, int[] dynamicScratch) {
		double val = 1;
		int num = 0;
		for (int k=0; k < observedAps.size; k++) {
			// Flags are AP indices set by mapObservedAps, so that call must run on this scan
			// first.
			if (observedAps.flags[k] != -1) {
				val *= cellProbability(observedAps.flags[k],observedAps.rssi[k]+adjust,cellPoint.index,dynamicScratch);
				num += 1;
			}
		}
		result.value = val;
		result.count = num;
	}
	
	
	/**
	 * Adds a flag to all scanSet items describing the index of the associated
	 * fingerprint AP in this model (or -1 if the BSSID is not found).  Returns
	 * the number of APs found within the model.
	 */
	public int mapObservedAps(ScanSet aplist) {
		int counter = 0;
		for (int k=0; k < aplist.size; k++) {
			Integer apFlag = apIndexByMac.get(aplist.bssids[k]);
			if (apFlag != null) {
				aplist.flags[k] = apFlag;
				counter += 1;
			} else {
				aplist.flags[k] = -1;
			}
		}
		return(counter);
	}
	
	public Map<String,Integer> getMacIndex() { return this.macIndex; }
	
	
	/**
	 * Finds the trained cell nearest to the given point, searching the trained cells of the
	 * surrounding macro-cells.  The found cell index is stored within 'cell' ('-1' if none was found),
	 * and the distance to it is returned; NaN is returned if no cell lies within the configured
	 * maximum distance.
	 */
	public float findNearestCell(GridCursor point, GridCursor cell, int[] dynamicScratch) {
		GridCursor pointMacro = toMacroCell(point);
		GridCursor tryMCell = new GridCursor(this.macroGrid);
		GridCursor tryCell = new GridCursor(this.baseGrid);
		float bestDist = Float.POSITIVE_INFINITY; // distance to the closest cell found so far
		GridCursor bestResult = new GridCursor(this.baseGrid,-1); // closest cell found so far
		for (int iter=0; iter < 3; iter++) {
			// dynamicScratch is overwritten by each ring, so its length must cover the largest
			// ring.
			int num = pointMacro.collectRing(iter,dynamicScratch);
			for (int k=0; k < num; k++) {
				if (this.cellsByMacro[dynamicScratch[k]] == null || this.cellsByMacro[dynamicScratch[k]].length == 0) { continue; }
				tryMCell.setIndex(dynamicScratch[k]);
				// skip macro-cells farther away than the best cell or the maximum distance
				float dist = this.cellDistance(point, tryMCell);
				// cellDistance gives the distance to the nearest part of the macro-cell. If that
				// is already beyond the best so far, none of its cells can be closer.
				if (dist > bestDist) { continue; }
				if (dist > this.settings.maxCellDistance) { continue; }
				// check the trained cells of this macro-cell
				int[] trainedNeighbors = this.cellsByMacro[dynamicScratch[k]];
				for (int j=0; j < trainedNeighbors.length; j++) {
					tryCell.setIndex(trainedNeighbors[j]);
					dist = point.distanceTo(tryCell);
					if (dist < bestDist) {
						bestDist = dist;
						bestResult.setIndex(tryCell.index);
					}
				}
			}
		}
		cell.setIndex(bestResult.index);
		// The index is still stored even when the best cell lies beyond maxCellDistance. Only the
		// return value reports NaN.
		if (bestResult.index != -1 && bestDist <= this.settings.maxCellDistance) {
			return(bestDist);
		} else {
			return(Float.NaN);
		}
	}
	
	
	/**
	 * Creates a new cell point at the given coordinate.
	 */
	public GridCursor createPoint(double lat, double lng) {
		return new GridCursor(this.baseGrid,lat,lng);
	}
	
	public GridCursor createCell() {
		return new GridCursor(this.baseGrid);
	}
	
	
	/**
	 * Convenience routine which allocates a new scratch buffer.
	 */
	public int[] newScratchBuffer() {
		// This returns 24 slots, sized for the largest ring that findNearestCell and
		// interpolatedRss collect.
		return(new int[Math.max(2,3)*8]);
	}
	
	
	/**
	 * Collects the trained macro-cells that have data for at least one AP of the mapped scanSet,
	 * storing their indices and match counts, and returns how many were found.
	 */
	public int collectTrainedCells(ScanSet scan, int[] inds, int[] counts) {
		GridCursor cell = new GridCursor(macroGrid);
		int num = 0;
		for (int k=0; k < trainedMCells.length; k++) {
			cell.setIndex(trainedMCells[k]);
			int matches = countApsInCell(cell.index,scan);
			if (matches > 0) {
				inds[num] = cell.index;
				counts[num] = matches;
				num += 1;
			}
		}
		return(num);
	}
		
	
	/**
	 * For each trained macro-cell this sums log-probabilities over matched APs and returns the
	 * largest sum. macroIndex is not read.
	 */
	public double logLikelihood(int macroIndex, ScanSet aps, boolean[] isMatched) {
		double maxVal = Double.NEGATIVE_INFINITY;
		for (int k=0; k < trainedMCells.length; k++) {
			int mcellInd = trainedMCells[k];
			double pval = 0;
			for (int j0=0; j0 < aps.size; j0++) { if (!isMatched[j0]) { continue; }
				Integer apInd = apIndexByMac.get(aps.bssids[j0]); // returns the 'AP index' (0,1,...)
				// An AP with no data in the macro-cell is scored against -100 with the configured
				// rssStd.
				double avg = -100;
				double std = settings.rssStd;
				if (apInd != null) {
					ApCellData cellData = apStats[apInd][mcellInd];
					if (cellData != null) {
						avg = cellData.globalAvg;
						// globalStd is stored in tenths, up to 200, so it is read unsigned and divided
						// back into units here.
						std = (cellData.globalStd & 0xFF)/10.0;
					}
				}
				// Each term is floored at log(1e-8), about -18.4, so one unmatched AP cannot send
				// the sum to minus infinity.
				pval += Math.log(Math.max(1e-8,GeoUtils.gaussianPdf(aps.rssi[j0],avg,std)));
			}
			if (pval > maxVal) { maxVal = pval; } // simplest decision rule: use only the max likelihood to find the peak
		}
		return maxVal;
	}
	
	
	/**
	 * Returns the number of macro-cells in the model.
	 */
	public int getMacroCellCount() { return this.macroGrid.cellCount(); }
	
	
	/**
	 * Tests this model if it will allow the given point
	 */
	public boolean allowsPoint(double lat, double lng) {
		// An exclude match rejects at once and wins over any include. With no include filters,
		// every point not excluded passes.
		if (this.filters == null || this.filters.size() == 0) { return true; } // no filtering required
		boolean allow = false;
		for (Area region : this.filters) {
			if (region.behavior == Area.Behavior.EXCLUDE && region.contains(lat,lng)) {
				return false;
			} else if (region.behavior == Area.Behavior.INCLUDE && !allow) {
				// Once one include region matches, later include regions are not tested.
				allow |= region.contains(lat,lng);
			}
		}
		// allow=true if and only if either no include regions are defined, or any of them are passed
		return (!this.hasInclude || allow);
	}
	
	
	/**
	 * Tests this model if it will allow the given cell, and caches the result for future queries.
	 */
	public boolean isAllowedCell(GridCursor cell) {
		// This is the bit position of the cell. For example, index 13 gives byte 1, bit 5.
		int ind = cell.index / 8;
		int offset = cell.index - ind*8;
		// checkedBits records whether validBits holds an answer for this cell. An unchecked cell
		// is evaluated once and then cached.
		if ((this.checkedBits[ind] & (1 << offset)) > 0) { // already checked this cell
			if ((this.validBits[ind] & (1 << offset)) > 0) { return true; } else { return false; } // return cached value
		} else {
			LatLng loc = cell.getCoordinate();
			boolean allowed = allowsPoint(loc.lat, loc.lng);
			this.checkedBits[ind] |= (1 << offset);
			if (allowed) { this.validBits[ind] |= (1 << offset); }
			return(allowed);
		}
	}
	
	
	/**
	 * Computes the probability of an observed wifi RSS observation at a given cell for the given AP,
	 * using the interpolated RSS of that AP at the cell (or -100 if none is available).
	 * The result is never lower than 1e-4.
	 * 
	 * The returned value is not normalized against other APs for its cell.
	 */
	protected double cellProbability(int apFlag, float rssi, int cellInd, int[] dynamicScratch) {
		float avgRss = interpolatedRss(apFlag,cellInd, dynamicScratch);
		// A cell with no interpolated data is treated as hearing the AP at -100.
		if (Float.isNaN(avgRss)) { avgRss = -100; }
		return Math.max(GeoUtils.gaussianPdf(rssi,avgRss,settings.rssStd),1e-4);
	}
	

	/**
	 * Interpolates the RSSI value for a given (cell, ap) pair from the AP's data in the
	 * surrounding macro-cells, weighted by distance.  Results are cached; NaN is returned
	 * if no data is found.
	 */
	protected float interpolatedRss(int apIndex, int cellIndex, int[] dynamicScratch) {
		// The key combines AP and cell. The cache holds up to 5000 such pairs.
		String cacheKey = String.format("%d,%d",apIndex,cellIndex);
		Short cacheVal = rssCache.get(cacheKey);
		if (cacheVal != null) {
			// Values are cached as rss·100 in a short, with Short.MIN_VALUE meaning no data. For
			// example, -67 is cached as -6700 and read back as -67.0.
			return (cacheVal == Short.MIN_VALUE) ? Float.NaN : cacheVal.shortValue()/100.0f;
		}
		GridCursor cell = new GridCursor(this.baseGrid,cellIndex);
		GridCursor mcell = toMacroCell(cell);
		float sumR = 0;
		float sumW = 0;
		GridCursor testMCell = new GridCursor(this.macroGrid);
		GridCursor testCell = new GridCursor(this.baseGrid);
		for (int iter=0; iter < 2; iter++) {
			int numNeighbors = mcell.collectRing(iter,dynamicScratch);
			for (int k=0; k < numNeighbors; k++) {
				testMCell.setIndex(dynamicScratch[k]);
				ApCellData stats = this.apStats[apIndex][testMCell.index];
				if (stats == null || stats.size == 0) { continue; }
				// Macro-cells whose nearest edge lies beyond maxDist are skipped, since all their
				// cells would weigh less than 0.05.
				if (cellDistance(cell, testMCell) > this.maxDist) { continue; }
				// collect RSS avg measurements of the AP in this mcell
				for (int j=0; j < stats.size; j++) {
					testCell.setIndex(stats.cellIds[j]);
					// weight by distance and sample count
					float dist = cell.distanceTo(testCell);
					// A cell at distance 0 gets weight 1, which matches exp(0).
					float w = (dist == 0) ? 1 : (float)Math.exp(-dist*dist/this.sigmaSq);
					float wc = w*stats.rssCounts[j];
					// A contribution is kept only if weight times sample count reaches 0.05.
					// Several samples can therefore keep a far cell that a single sample would
					// not.
					if (wc >= 0.05) {
						sumR += w*stats.rssAvgs[j]*stats.rssCounts[j];
						sumW += w*stats.rssCounts[j];
					}
				}
			}
		}
		float avgRss;
		if (sumW > 0) {
			// The result is rounded to whole dB before caching, so the ·100 encoding stays exact.
			avgRss = Math.round(sumR/sumW);
		} else {
			avgRss = Float.NaN;
		}
		rssCache.put(cacheKey, (Float.isNaN(avgRss)) ? Short.MIN_VALUE : (short)(avgRss*100));
		return avgRss;
	}
	
	
	/**
	 * Parses and returns all fingerprint data stored within the given JSON list.
	 */
	private List<Fingerprint> parseFingerprints(JSONArray fingerprints) {
		List<Fingerprint> prints = new ArrayList<Fingerprint>(fingerprints.length());
		// corners
		double minLat = 0, maxLat = 0;
		double minLng = 0, maxLng = 0;
		int apCount = 0;
		boolean pointsDone = false;
		for (int k=0; k < fingerprints.length(); k++) {
			JSONObject printData = fingerprints.optJSONObject(k);
			Fingerprint fingerprint = Fingerprint.fromJson(printData);
			if (fingerprint != null) {
				prints.add(fingerprint);
				apCount += fingerprint.rssByMac.size();
				// grab the min/max lat/lng coordinates
				if (!pointsDone || fingerprint.lat < minLat) { minLat = fingerprint.lat; }
				if (!pointsDone || fingerprint.lat > maxLat) { maxLat = fingerprint.lat; }
				if (!pointsDone || fingerprint.lng < minLng) { minLng = fingerprint.lng; }
				if (!pointsDone || fingerprint.lng > maxLng) { maxLng = fingerprint.lng; }
				pointsDone = true;
			}
		}
		// generate a look-up grid to port coordinates to relative xy-positions
		LatLng loc0 = GeoUtils.offsetPoint(new LatLng(minLat,minLng),Math.toRadians(225),30); // rough estimate: no need to be absolutely perfect
		this.projection = new Projection(loc0.lat,loc0.lng); // grid origin
		LatLng loc1 = GeoUtils.offsetPoint(new LatLng(maxLat,maxLng),Math.toRadians(45),30); // rough estimate: no need to be absolutely perfect
		double maxX = this.projection.longitudeToDistance(loc1.lng);
		double maxY = this.projection.latitudeToDistance(loc1.lat);
		// create the base and macro grids for searching
		this.baseGrid = new CellGrid(this.projection,maxX,maxY,1);
		this.macroGrid = new CellGrid(this.projection,maxX,maxY,10);
		return(prints);
	}
	
	
	/**
	 * Iterates through all fingerprint data, collecting the min/max RSS per MAC and the
	 * sample count and RSS sum per MAC and base cell.
	 */
	private void accumulateStats(List<Fingerprint> prints,
			HashMap<String,Double> minMap,
			HashMap<String,Double> maxMap,
			HashMap<String,SparseIntArray> countMap,
			HashMap<String,SparseIntArray> sumMap
		) {
		GridCursor cell;
		for (Fingerprint fingerprint : prints) {
			cell = createPoint(fingerprint.lat,fingerprint.lng);
			// add in APs from current check-in location
			for (String mac : fingerprint.rssByMac.keySet()) {
				Double rss = fingerprint.rssByMac.get(mac);
				// *** update min/max map *** //
				if (minMap.get(mac) == null) {
					minMap.put(mac,rss);
					maxMap.put(mac,rss);
				} else {
					if (rss < minMap.get(mac)) { minMap.put(mac,rss); }
					if (rss > maxMap.get(mac)) { maxMap.put(mac,rss); }
				}
				// *** update AP stat map *** //
				SparseIntArray cellCounts = countMap.get(mac);
				SparseIntArray rssSums = sumMap.get(mac);
				if (cellCounts == null || rssSums == null) { // set up a new stat for this MAC
					cellCounts = new SparseIntArray();
					countMap.put(mac,cellCounts);
					rssSums = new SparseIntArray();
					sumMap.put(mac,rssSums);
				}
				// SparseIntArray.get returns 0 for a missing key, so the first sample of a cell
				// starts from zero.
				cellCounts.put(cell.index, cellCounts.get(cell.index)+1); // updates the count for the given cell
				// RSS is truncated to an int before summing.
				rssSums.put(cell.index, rssSums.get(cell.index)+rss.intValue()); // updates the rss sum for the given cell
			}
		}
	}
	
	
	private void computeApIndex(HashMap<String, Double> minMap, HashMap<String, Double> maxMap) {
		int counter = 0;
		apIndexByMac = new HashMap<String, Integer>();
		for (String mac : minMap.keySet()) {
			double spread = maxMap.get(mac)-minMap.get(mac);
			// The first character is checked case-insensitively, and only for 'I'.
			boolean includeMac = (mac.startsWith("I") || mac.startsWith("i")); // names starting with 'I' or 'i' are always included
			// The negated test also drops a MAC whose spread is NaN. AP indices are handed out as
			// 0, 1, ... in map iteration order.
			if (!includeMac && !(spread >= settings.minRssSpread)) { continue; } // filter by name and RSS spread
			// save the entry
			apIndexByMac.put(mac, counter);
			counter += 1;
		}
		// The exposed map is a read-only view of apIndexByMac, so it reflects the same entries.
		macIndex = Collections.unmodifiableMap(apIndexByMac);
		apCount = counter;
	}

	
	private void buildCellIndex(List<Fingerprint> prints) {
		GridCursor cell = new GridCursor(this.baseGrid);
		GridCursor mcell = new GridCursor(this.macroGrid);
		// A macro-cell counts as trained when at least one fingerprint falls in it. Its set holds
		// the distinct base cells it contains.
		HashSet<Integer>[] mcellCellSets = new HashSet[macroGrid.cellCount()]; // possible cells within each mcell
		HashSet<Integer> cellsInModel = new HashSet<Integer>();
		int modelMcellCount = 0;
		for (Fingerprint fingerprint : prints) {
			// *** Add cell to the main cell list *** //
			cell.setLocation(fingerprint.lat, fingerprint.lng);
			cellsInModel.add(cell.index);
			// *** Add the cell to its mcell's set *** //
			mcell.setLocation(fingerprint.lat, fingerprint.lng);
			HashSet<Integer> set = mcellCellSets[mcell.index];
			if (set == null) {
				set = new HashSet<Integer>();
				mcellCellSets[mcell.index] = set;
				modelMcellCount += 1;
			}
			set.add(cell.index);
		}
		// create the list of trained mcells
		this.trainedMCells = new int[modelMcellCount];
		int ind = 0;
		// This scans macro-cells in index order, so trainedMCells comes out sorted.
		for (int i=0; i < mcellCellSets.length; i++) { if (mcellCellSets[i] != null) { trainedMCells[ind++] = i; } }
		this.trainedCells = new int[cellsInModel.size()];
		ind = 0;
		for (int cellInd : cellsInModel) { trainedCells[ind++] = cellInd; }
		this.cellsByMacro = new int[macroGrid.cellCount()][];
		for (int i=0; i < macroGrid.cellCount(); i++) {
			int[] farr;
			HashSet<Integer> cells = mcellCellSets[i];
			if (cells != null) {
				farr = new int[cells.size()];
				int j = 0;
				for (int neighbCellInd : cells) { farr[j++] = neighbCellInd; }
			} else {
				// Untrained macro-cells get an empty array, not null. findNearestCell still checks
				// for both.
				farr = new int[0];
			}
			this.cellsByMacro[i] = farr;
		}
	}
	
	
	/**
	 * Builds the per-AP, per-macro-cell stats from the per-cell sample counts and RSS sums.
	 */
	private void buildApStats(
			HashMap<String, SparseIntArray> countMap,
			HashMap<String, SparseIntArray> sumMap
		) {
		this.apStats = new ApCellData[apCount][macroGrid.cellCount()];
		this.apSetsByMacro = new HashSet[macroGrid.cellCount()];
		for (String mac : countMap.keySet()) {
			Integer apFlag = apIndexByMac.get(mac);
			if (apFlag == null) { continue; }
			SparseIntArray cellCounts = countMap.get(mac);
			SparseIntArray cellSums = sumMap.get(mac);
			// group cell data into mcells
			HashMap<Integer, List<ApCellData>> mcellQueues = groupByMacroCell(cellCounts,cellSums);
			// compute stats for each mcell
			for (Integer mcellInd : mcellQueues.keySet()) {
				// Each (AP, macro-cell) pair is summarized once, because groupByMacroCell gives
				// each macro-cell one queue.
				apStats[apFlag][mcellInd] = summarizeStats(mcellQueues.get(mcellInd));
				HashSet<Integer> curSet = apSetsByMacro[mcellInd];
				if (curSet == null) { curSet = new HashSet<Integer>(); apSetsByMacro[mcellInd] = curSet; }
				curSet.add(apFlag); // adds the current AP
			}
		}
	}
	
	
	/**
	 * Groups the per-cell sample counts and RSS sums of one AP by macro-cell,
	 * as single-cell entries.
	 */
	private HashMap<Integer, List<ApCellData>> groupByMacroCell(SparseIntArray cellCounts, SparseIntArray cellSums) {
		HashMap<Integer, List<ApCellData>> mcellQueues = new HashMap<Integer, List<ApCellData>>(); // (mcellInd --> LIST OF ENTRIES IN THE MCELL)
		GridCursor cell = new GridCursor(this.baseGrid);
		for (int k=0; k < cellCounts.size(); k++) {
			cell.setIndex(cellCounts.keyAt(k));
			int mcellInd = macroCellIndex(cell);
			// place the cell's stats into the correct mcell queue (for grouping + stats calculations)
			List<ApCellData> queue = mcellQueues.get(mcellInd);
			if (queue == null) { queue = new ArrayList<ApCellData>(); mcellQueues.put(mcellInd,queue); }
			ApCellData stats = new ApCellData(1);
			stats.cellIds[0] = cell.index;
			stats.rssCounts[0] = (short)cellCounts.get(cell.index);
			// The per-cell mean is rounded and stored as a byte. For example, a sum of -200 over 3
			// samples gives -67.
			stats.rssAvgs[0] = (byte)Math.round((1.0*cellSums.get(cell.index))/stats.rssCounts[0]);
			queue.add(stats);
		}
		return mcellQueues;
	}

	
	/**
	 * Summarizes a list of single-cell entries into one entry holding the individual cell means,
	 * and the global mean and (clamped) standard deviation.
	 */
	private ApCellData summarizeStats(List<ApCellData> queue) {
		ApCellData stats = new ApCellData(queue.size());
		int sumCounts = 0;
		double sumAvg = 0;
		double sumAvg2 = 0;
		for (int j=0; j < queue.size(); j++) {
			ApCellData data = queue.get(j);
			stats.cellIds[j] = data.cellIds[0];
			stats.rssCounts[j] = data.rssCounts[0];
			stats.rssAvgs[j] = data.rssAvgs[0];
			sumCounts += stats.rssCounts[j];
			sumAvg += stats.rssAvgs[j];
			sumAvg2 += stats.rssAvgs[j]*stats.rssAvgs[j];
		}
		// The mean and standard deviation are taken over the per-cell means, each weighted equally
		// regardless of sample count.
		double mean = sumAvg/queue.size();
		double std = Math.sqrt(sumAvg2/queue.size() - mean*mean);
		stats.globalAvg = (byte)mean;
		// The spread is clamped to the range 3 to 20 and stored in tenths. For example, 4.5 is
		// stored as 45.
		if (std < 3) { std = 3; } // lower limit on models
		if (std > 20) { std = 20; } // upper limit on models
		stats.globalStd = (byte)(std*10);
		return(stats);
	}
	
	
	/**
	 * Returns an approximate distance, in base cells, from a base cell to the nearest point of a macro-cell.
	 */
	private float cellDistance(GridCursor c0, GridCursor c1) {
		int MCELL_SIZE = 10;
		int topRow0 = (c0.row/MCELL_SIZE);
		int minCol0 = (c0.col/MCELL_SIZE);
		if (c1.row == topRow0 && c1.col == minCol0) { // the src cell is within the mcell
			return 0;
		} else if (c1.row == topRow0) { // the mcell is in the same row
			int r0 = c0.col - minCol0*MCELL_SIZE;
			// Example: at base column 23, minCol0 is 2 and r0 is 3. The macro-cell to the west
			// (column 1) is 3+1 = 4 away, and the one to the east (column 3) is 10-3 = 7 away.
			if (c1.col < minCol0) { return(r0+1+MCELL_SIZE*(minCol0-c1.col-1)); } else { return(MCELL_SIZE-r0+MCELL_SIZE*(c1.col-minCol0-1)); }
		} else if (c1.col == minCol0) { // or the mcell is in the same col
			int r0 = c0.row - topRow0*MCELL_SIZE;
			if (c1.row < topRow0) { return(r0+1+MCELL_SIZE*(topRow0-c1.row-1)); } else { return(MCELL_SIZE-r0+MCELL_SIZE*(c1.row-topRow0-1)); }
		} else { // else the mcell is NE/NW/SE/SW and the distance is taken to its nearest corner cell
			int i1, j1;
			// For diagonal macro-cells, i1 and j1 are the row and column of their corner base cell
			// nearest to c0.
			if (c1.row < topRow0 && c1.col < minCol0) { // NW quadrant
				i1 = MCELL_SIZE*(c1.row+1)-1;
				j1 = MCELL_SIZE*(c1.col+1)-1;
			} else if (c1.row < topRow0 && c1.col > minCol0) { // NE quadrant
				i1 = MCELL_SIZE*(c1.row+1)-1;
				j1 = MCELL_SIZE*(c1.col);
			} else if (c1.row > topRow0 && c1.col < minCol0) { // SW quadrant
				i1 = MCELL_SIZE*(c1.row);
				j1 = MCELL_SIZE*(c1.col+1)-1;
			} else { // SE quadrant
				i1 = MCELL_SIZE*(c1.row);
				j1 = MCELL_SIZE*(c1.col);
			}
			return c0.distanceToRowCol(i1, j1);
		}
	}
	
	
	/**
	 * Returns a cursor on the macro-cell containing the given base grid cell
	 */
	private GridCursor toMacroCell(GridCursor cell) {
		// With cell sizes 10 and 1 the factor is 10. For example, base row 37 maps to macro row 3.
		double factor = macroGrid.cellSize/baseGrid.cellSize;
		return new GridCursor(macroGrid,(int)(cell.row/factor),(int)(cell.col/factor));
	}
	
	/**
	 * Returns the index of the macro-cell containing the given base grid cell
	 */
	private int macroCellIndex(GridCursor cell) {
		double factor = macroGrid.cellSize/baseGrid.cellSize;
		return macroGrid.indexOf((int)(cell.row/factor),(int)(cell.col/factor));
	}
	
	
	/**
	 * Counts how many scan APs have defined data summary stats for the given mcell
	 */
	private int countApsInCell(int macroCell, ScanSet scan) {
		HashSet<Integer> apSet = apSetsByMacro[macroCell];
		if (apSet == null || apSet.isEmpty()) { return 0; }
		int matchCount = 0;
		for (int j0=0; j0 < scan.size; j0++) {
			// Unmapped entries have flag -1, which is never an AP index, so they never count.
			if (apSet.contains(scan.flags[j0])) { matchCount += 1; }
		}
		return matchCount;
	}

	
	/**
	 * Parses and stores all include/exclude filters within the given JSON list.
	 */
	private void parseFilters(JSONArray filters) {
		this.filters = new ArrayList<Area>();
		this.hasInclude = false;
		if (filters == null || filters.length() == 0) { return; }
		for (int k=0; k < filters.length(); k++) {
			JSONObject region = filters.optJSONObject(k);
			FilterParser obj = FilterParser.parse(region);
			// Only Area results with INCLUDE or EXCLUDE behavior are kept. Anything else is
			// ignored.
			if (obj != null && obj instanceof Area) {
				Area area = (Area)obj;
				if (area.behavior == Area.Behavior.EXCLUDE || area.behavior == Area.Behavior.INCLUDE) {
					this.filters.add(area);
					this.hasInclude |= (area.behavior == Area.Behavior.INCLUDE);
				}
			}
		}
	}
	
	
	private void initGrids(IndoorsBundle.LevelBundle bundle) {
		IndoorsBundle.GridSystem bgrid = bundle.baseGrid;
		Projection bproj = new Projection(bgrid.lat0, bgrid.lng0);
		// Bundle grids come with explicit size and dimensions, unlike the JSON path, which derives
		// them from fingerprint bounds.
		baseGrid = new CellGrid(bproj, bgrid.cols, bgrid.rows, bgrid.size);
		IndoorsBundle.GridSystem mgrid = bundle.macroGrid;
		Projection mproj = new Projection(mgrid.lat0, mgrid.lng0);
		macroGrid = new CellGrid(mproj, mgrid.cols, mgrid.rows, mgrid.size);
	}
	
	
	private void loadTrainedCells(IndoorsBundle.LevelBundle bundle) {
		trainedCells = new int[bundle.trainedCells.size()];
		int index = 0;
		for (Integer i : bundle.trainedCells) { trainedCells[index++] = i; }
		index = 0;
		trainedMCells = new int[bundle.trainedMCells.size()];
		for (Integer i : bundle.trainedMCells) { trainedMCells[index++] = i; }
		HashSet<Integer>[] mcellCellSets = new HashSet[macroGrid.cellCount()]; // possible cells within each mcell
		GridCursor cell = new GridCursor(baseGrid);
		int mcellIndex;
		HashSet<Integer> cellSet;
		for (int k=0; k < trainedCells.length; k++) {
			cell.setIndex(trainedCells[k]);
			mcellIndex = macroCellIndex(cell);
			cellSet = mcellCellSets[mcellIndex];
			if (cellSet == null) {
				cellSet = new HashSet<Integer>();
				mcellCellSets[mcellIndex] = cellSet;
			}
			cellSet.add(cell.index);
		}
		cellsByMacro = new int[macroGrid.cellCount()][];
		for (int k=0; k < macroGrid.cellCount(); k++) {
			int farr[];
			HashSet<Integer> cells = mcellCellSets[k];
			if (cells != null) {
				farr = new int[cells.size()];
				int j = 0;
				for (int neighbCellInd : cells) { farr[j++] = neighbCellInd; }
			} else {
				farr = new int[0];
			}
			cellsByMacro[k] = farr;
		}
	}
	
	
	private void loadApData(IndoorsBundle.LevelBundle bundle) {
		apIndexByMac = new HashMap<String, Integer>();
		apCount = bundle.data.size();
		apStats = new ApCellData[apCount][macroGrid.cellCount()];
		apSetsByMacro = new HashSet[macroGrid.cellCount()];
		int ind, mcellInd;
		ApCellData cellData;
		for (IndoorsBundle.ApData ap : bundle.data) {
			ind = ap.index;
			// ap.index is used directly as the row in apStats, so it must lie below
			// bundle.data.size().
			apIndexByMac.put(ap.mac, ind);
			for (IndoorsBundle.ApMacroCellInfo aCell : ap.mCells) {
				mcellInd = aCell.ind;
				cellData = new ApCellData(aCell.cells.size());
				cellData.globalAvg = aCell.globalRssAvg.byteValue();
				// The bundle stores the standard deviation in units, while ApCellData keeps it in
				// tenths.
				cellData.globalStd = (byte)(aCell.globalRssStd*10.0f);
				for (int j=0; j < aCell.cells.size(); j++) {
					cellData.cellIds[j] = aCell.cells.get(j).intValue();
					cellData.rssAvgs[j] = aCell.rssAvg.get(j).byteValue();
					cellData.rssCounts[j] = aCell.rssCnt.get(j).shortValue();
				}
				apStats[ind][mcellInd] = cellData;
				HashSet<Integer> curSet = apSetsByMacro[mcellInd];
				if (curSet == null) { curSet = new HashSet<Integer>(); apSetsByMacro[mcellInd] = curSet; }
				curSet.add(ind); // adds the current AP
			}
		}
		macIndex = Collections.unmodifiableMap(apIndexByMac);
	}
	
	
	private void loadValidCells(IndoorsBundle.LevelBundle bundle) {
		validBits = bundle.validCells.toByteArray();
		// all cells count as already checked
		checkedBits = new byte[validBits.length];
		// -1 sets every bit of the byte, so every cell counts as checked and isAllowedCell reads
		// only validBits.
		for (int i=0; i < validBits.length; i++) { checkedBits[i] = -1; }
	}
	
	
	/**
	 * This holds one AP's data in one macro-cell. The arrays run in parallel over size cells, and
	 * RSS values are in whole dB.
	 */
	private static class ApCellData {
		public volatile byte globalAvg;
		public volatile byte globalStd;
		public final byte[] rssAvgs;
		public final short[] rssCounts;
		public final int[] cellIds;
		public final int size;

		private ApCellData(int size) {
			this.size = size;
			this.cellIds = new int[size];
			this.rssCounts = new short[size];
			this.rssAvgs = new byte[size];
		}

		@Override
		public String toString() { return String.format("%d cells",size); }
	}
}
