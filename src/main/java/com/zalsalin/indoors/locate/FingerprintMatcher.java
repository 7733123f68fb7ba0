package com.zalsalin.indoors.locate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import com.zalsalin.indoors.fingerprints.FingerprintModel;

/**
 * Picks the level whose fingerprint best matches the merged infra and wifi scans.
 */
public class FingerprintMatcher {
	private static final String TAG = "nvz_indoors/" + FingerprintMatcher.class.getSimpleName();

	private Config config;
    private Map<Integer, FingerprintModel> fingerprints;
    private int levelCount;
    private int[] levelIds;

	private HashMap<Integer, Integer> levelIndexMap;
	private boolean hasMultipleLevels;
	private LinkedList<Integer> orderedCounts;
	private LinkedList<Integer> orderedIndices;
    private boolean[][] apPresent;
    private boolean[] allPresent;
    private int currentLevel;
    private HashMap<Integer,Double> scores;
    private ScanSet scanSet;
	private long lastUpdate;
	private boolean pendingUpdate;

	public FingerprintMatcher(Config config, Map<Integer, FingerprintModel> fingerprints) {
        this.config = config;
        this.fingerprints = fingerprints;
		// MIN_VALUE+1 is the initial state, so the expiry check in locate runs from the start.
		// MIN_VALUE means no level and skips that check.
		currentLevel = Integer.MIN_VALUE + 1;
		hasMultipleLevels = false;
		lastUpdate = 0;
		pendingUpdate = false;

        // With no fingerprints the working arrays stay null, and locate picks no level.
        if (fingerprints == null || fingerprints.size() == 0)
            return;

        // extract level keys and map to indices
        levelCount = fingerprints.size();
		levelIds = new int[levelCount];
		levelIndexMap = new HashMap<Integer, Integer>();
		int idx = 0;
        for (Integer key : fingerprints.keySet()) {
        	levelIds[idx] = key;
            levelIndexMap.put(key, idx);
            idx++;
        }
        hasMultipleLevels = levelCount > 1;

        // stored temporary for calculations
        allPresent = new boolean[ScanSet.MAX_ENTRIES];
		// Holds one row per level. Column j records whether scan entry j appears in that level's MAC
		// index.
		apPresent = new boolean[levelCount][ScanSet.MAX_ENTRIES];
		orderedCounts = new LinkedList<Integer>();
		orderedIndices = new LinkedList<Integer>();
		scores = new HashMap<Integer, Double>();
        scanSet = new ScanSet();
    }

	public int locate(int steps, ScanTracker infraTracker, ScanTracker wifiTracker) {
        if (levelIds == null)
            return 0;
        if (currentLevel != Integer.MIN_VALUE) {
            boolean wifiScanExpired = true, scansUnavailable = false, infraScanExpired = true;
            long now = System.currentTimeMillis();
            if (config.useWifi()) {
                wifiScanExpired = (now - wifiTracker.getLastValidTime() > 15000);
                // An enabled source counts as unavailable once it reports empty entries or more
                // than 2 empty scans in a row.
                scansUnavailable = scansUnavailable || (wifiTracker.getEmptyEntryCount() > 0) || (wifiTracker.getEmptyScanCount() > 2);
            }
            if (config.useBeacons()) {
                infraScanExpired = (now - infraTracker.getLastValidTime() > 15000);
                scansUnavailable = scansUnavailable || (infraTracker.getEmptyEntryCount() > 0) || (infraTracker.getEmptyScanCount() > 2);
            }

            // reset to MIN_VALUE if enabled sources had no valid scans for 15 seconds and empty scans were seen
            if (wifiScanExpired && infraScanExpired && scansUnavailable) {
                currentLevel = Integer.MIN_VALUE;
                return 1;
            }
        }

        // pendingUpdate stays set until refreshLevel completes a full evaluation.
        pendingUpdate = steps > 0 ? true : pendingUpdate;
        scanSet.clear();
        ScanSet.merge(infraTracker.getRecentScans(15000), wifiTracker.getRecentScans(15000), scanSet, config.maxMergedEntries);
        return scanSet.getSize() > 0 && refreshLevel(scanSet) ? 1 : 0;
	}

	/**
	 * Refresh current level. Do not use this method directly. Use locate() instead.
	 *
	 * @return true if level is updated. false otherwise
     */
    public boolean refreshLevel(ScanSet scans) {
		scores.clear();

		// With only one fingerprint, that level is always the current one, and no scoring or throttling is
		// done.
		if (!hasMultipleLevels) {
			if (currentLevel != levelIds[0]) {
				currentLevel = levelIds[0];
				return true;
			} else {
				return false;
			}
		}

		long now = System.currentTimeMillis();
		// Full re-evaluation runs at most once every 5 seconds, unless there is no level yet.
		if (now - lastUpdate < 5000 && currentLevel != Integer.MIN_VALUE) {
			return false;
		}

		lastUpdate = System.currentTimeMillis();
		rankByOverlap(scans);
		int currentCandidate = Integer.MIN_VALUE;
		if (orderedCounts.size() == 0) {
			// no level counts > 0, do nothing
		} else if (orderedCounts.size() == 1) {
			currentCandidate = levelIds[orderedIndices.get(0)];
		} else if (orderedCounts.size() >= 2) {
			currentCandidate = computeScores(scans);
		}

		boolean levelDidSwitch = currentCandidate != currentLevel;
		currentLevel = currentCandidate;
		pendingUpdate = false;

		return levelDidSwitch;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public HashMap<Integer,Double> getScores() {
		return scores;
	}

	/**
	 * Orders level counts and level indices by [number MACs in common] descending.
	 */
	private void rankByOverlap(ScanSet scans) {
		orderedCounts.clear();
		orderedIndices.clear();
		Map<String, ?> macIndex;
        boolean[] present;

		for (int i = 0; i < levelCount; i++) {
			int key = levelIds[i];
            int overlap = 0;
            macIndex = fingerprints.get(key).getMacIndex();
			present = apPresent[i];
            for (int j = 0; j < scans.size; j++) {
				if (macIndex.containsKey(scans.bssids[j])) {
					overlap++;
                    present[j] = true;
				} else {
                    present[j] = false;
                }
			}
			if (overlap == 0)
				continue;
			
			int k = 0;
			// This is an insertion sort in descending order, placed after any equal counts, so
			// ties keep their level index order.
			while (k < orderedCounts.size() && overlap < orderedCounts.get(k)) {
				k++;
			}
			orderedCounts.add(k, overlap);
			orderedIndices.add(k, i);
		}
	}

	/**
	 * Compute per-level likelihood scores for each candidate.
     */
	private int computeScores(ScanSet scans) {
		int counter = 0;
		// Only the top 3 candidates by overlap are scored. allPresent marks the scan entries seen
		// by all of them.
		int top = orderedCounts.size() > 3 ? 3 : orderedCounts.size();  // consider only top3 candidates
		scores.clear();
		int[] hits = new int[top];
		for (int i = 0; i < scans.size; i++) {
			allPresent[i] = true;
			for (int j = 0; j < top; j++) {
				int idx = orderedIndices.get(j);
				allPresent[i] &= apPresent[idx][i];
				hits[j] += apPresent[idx][i] ? 1 : 0;
			}
			counter += allPresent[i] ? 1 : 0;
		}

		double[] logLhs = new double[top];
		int argmax = Integer.MIN_VALUE;
		double maxScore = Double.NEGATIVE_INFINITY;
		double currentLevelScore = Double.NaN;
		for (int i = 0; i < top; i++) {
			int key = levelIds[orderedIndices.get(i)];
			double penalty = 0;
			// With fewer than 4 shared entries, each unmatched entry costs 0.5. For example, size
			// 10 with hits 7 gives -1.5.
			if (counter < 4) {
				penalty = -(scans.size - hits[i]) * 0.5;
			}
			// With no shared entries the log-likelihood is an empty sum, so the penalty alone decides.
			logLhs[i] = fingerprints.get(key).logLikelihood(key, scans, allPresent) / Math.max(counter, 1) + penalty;
			scores.put(key, logLhs[i]);
			if (logLhs[i] > maxScore) {
				maxScore = logLhs[i];
				argmax = key;
			}
			if (key == currentLevel) {
				currentLevelScore = logLhs[i];
			}
		}
		// Switching needs roomSwitchMargin plus 4 extra unless an update is pending. With a margin
		// of 2 the gap is 6, or 2 when pending.
		double minGap = config.roomSwitchMargin + (pendingUpdate ? 0.0 : 4.0);
		return Double.isNaN(currentLevelScore) || maxScore > currentLevelScore + minGap ? argmax : currentLevel;
	}
	
}
