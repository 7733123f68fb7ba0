/*
 * Keeps a copy of the latest non-empty scan and, since that scan, counts how many empty scans
 * arrived and how many raw entries they carried. recordScan updates this state, reset clears it,
 * and the getters let a caller judge freshness. getRecentScans checks age. getUsableScans and
 * hasValidScans check a consumed flag that markScansUsed sets. The constructor calls reset, so a
 * new tracker starts out with no usable scans.
 */
package com.zalsalin.indoors.locate;

import java.util.Collection;

/**
 * Tracks the last valid scans and counts empty scans received since then.
 */
public class ScanTracker {

    private ScanSet lastValidScans;
	private long counter;
	private boolean scansUsed;
	private int emptyScans;
	private int emptyEntries;
	private long lastValidTime;
	private long lastScanTime;

	public ScanTracker() {
		lastValidScans = new ScanSet();
		reset();
	}

	/**
	 * Validity depends only on newScans having entries. A non-empty set is copied and clears both
	 * empty counters. An empty one leaves the last valid copy in place.
	 */
	public void recordScan(Collection<?> scans, ScanSet newScans) {
		long now = System.currentTimeMillis();
		counter++;
		lastScanTime = now;
		if (newScans.getSize() > 0) {
			lastValidScans.copyFrom(newScans);
			scansUsed = false;
			lastValidTime = now;
			emptyScans = 0;
			emptyEntries = 0;
		} else {
			emptyScans++;
			// Adds the size of the raw results, so a scan whose entries all dropped out of
			// newScans still raises getEmptyEntryCount.
			emptyEntries += scans.size();
			scansUsed = true;
		}
	}

	public ScanSet getLastValidScans() {
		return lastValidScans;
	}

	public ScanSet getUsableScans() {
		return scansUsed ? null : lastValidScans;
	}

	/**
	 * Returns last valid scans if age is less than given value. Otherwise returns null.
     */
	public ScanSet getRecentScans(long maxAgeMillis) {
		// After reset, lastValidTime is 0, so the age is huge and null is returned until a valid
		// scan is recorded.
		return System.currentTimeMillis() - lastValidTime < maxAgeMillis ? lastValidScans : null;
	}

	public long getLastValidTime() {
		return lastValidTime;
	}

	public int getEmptyScanCount() {
		return emptyScans;
	}
	
	public int getEmptyEntryCount() {
		return emptyEntries;
	}
	
	public long getLastScanTime() {
		return lastScanTime;
	}

	public boolean hasValidScans() {
		return lastValidScans.getSize() > 0 && !scansUsed;
	}

	public void markScansUsed() {
		scansUsed = true;
	}

	public void reset() {
		counter = 0;
		lastValidScans.clear();
		lastValidTime = 0;
		// Starting as used keeps getUsableScans null and hasValidScans false until the first valid
		// scan.
		scansUsed = true;
		emptyScans = 0;
		emptyEntries = 0;
		lastScanTime = 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ScanTracker{");
		sb.append("counter=").append(counter);
		sb.append(", lastValidScans.length=").append(lastValidScans.getSize());
		sb.append(", lastValidScansUsed=").append(scansUsed);
		sb.append(", emptyScansCounter=").append(emptyScans);
		sb.append(", emptyEntryCounter=").append(emptyEntries);
		sb.append(", lastScanTime=").append((System.currentTimeMillis() - lastScanTime) / 1000).append("secs ago");
		sb.append('}');
		return sb.toString();
	}
}
