package com.zalsalin.indoors.filter;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zalsalin.indoors.LocationEngine;
import com.zalsalin.indoors.fingerprints.FingerprintModel;
import com.zalsalin.indoors.fingerprints.GridCursor;
import com.zalsalin.indoors.fingerprints.MotionModel;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.GeoUtils;
import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;

import java.util.Random;

/**
 * Implements a basic particle filter using step counts, heading readings and signal-strength scans to fix the
 * position of the handset. There are two main parts: update the particles with predict(), then update
 * their weights with updateWeights().
 */
public class ParticleFilter {
	
	public static final String TAG = "loc_indoors/" + ParticleFilter.class.getSimpleName();
	
	private final String name; // filter identifier
	private final FingerprintModel fingerprintDb; // reference to the fingerprint database
	private final MotionModel signalModel; // signal model used when not positioning by fingerprints
	private final int particleCount; // number of particles in use
	private final Random random = new Random();
	private final String headingMode;
	private FingerprintModel.CellScore fingerprintEstimate; // holder for the fingerprint likelihood result
	private Config settings;
	private boolean initialized; // initially false
	private int recoveryCount; // number of extra particles used for recovery
	private Particle[] particles; // current particles
	private Particle[] nextParticles; // holder for next-step particles during swapping
	private final Particle[] particlesA;
	private final Particle[] particlesB; // the particle arrays, swapped on resampling
	private final double[] weights;
	private double weightSum; // current total weight
	private double weightTotal;

	// resampling
	private final double[] cumulativeWeights;

	// location estimates and filter stats
	private volatile LatLng estimate; // last calculated location estimate
	private volatile double spread; // largest distance of a live particle from the estimate
	private final FilterEstimate stats; // a reporting object that hands around the most recent particles, among other things
	private int stepCount;
	private int scanCount;

	// optimizations
	private SparseArray<Double>[] signalCaches;
	private int cacheHits;
	private int cacheMisses;
	private int lookupHits;
	private int lookupMisses;
	private SparseIntArray nearestCellCache = new SparseIntArray();
	private SparseArray<Float> distanceCache = new SparseArray<Float>();
	private int[] fingerprintIndices; // scratch buffer for neighbor pulls, reused
	private int[] matchedIds; // cell ids, used to bucket particles
	private int[] matchedCounts; // particle counts per matched cell
	
	/**
	 * Instantiates a new particle filter.
	 *
	 * @param name the identifier of the filter
	 * @param settings the filter settings
	 * @param fingerprintDb the fingerprint database to use
	 * @param signalModel the signal model to use
	 */
	public ParticleFilter(String name, Config settings, FingerprintModel fingerprintDb, MotionModel signalModel) {
		this.name = name;
		this.settings = settings;
		this.fingerprintDb = fingerprintDb;
		this.signalModel = signalModel;
		this.fingerprintEstimate = new FingerprintModel.CellScore();
		this.fingerprintIndices = fingerprintDb.newScratchBuffer();
		this.matchedIds = new int[fingerprintDb.getMacroCellCount()];
		this.matchedCounts = new int[fingerprintDb.getMacroCellCount()];
		this.initialized = false;

		// heading mode label for stats
		if (settings.mode == Config.Mode.COMPASS) {
			this.headingMode = "Compass";
		} else if (settings.mode == Config.Mode.GYRO) {
			this.headingMode = "Gyro";
		} else if (settings.mode == Config.Mode.AUTO) {
			this.headingMode = "Auto";
		} else {
			this.headingMode = "None";
		}

		// the number of particles to instantiate and manage
		// differs by recovery and ordinary filters
		Particle[] particlesA;
		Particle[] particlesB;
		double[] weights;
		int maxParticles;
		if (name.compareToIgnoreCase("recovery") == 0) {
			// The recovery filter keeps a fixed capacity of 100, so initialize can fill up to 100
			// slots whatever its configured count.
			maxParticles = 100;
			particleCount = settings.recoveryParticleCount;
			particlesA = new Particle[maxParticles];
			particlesB = new Particle[maxParticles];
			weights = new double[maxParticles];
			cumulativeWeights = new double[maxParticles];
		} else {
			maxParticles = settings.particleCount;
			particleCount = settings.particleCount;
			// Ordinary filters get twice their particle count so that absorb has room for up to
			// particleCount recovery particles.
			particlesA = new Particle[maxParticles * 2];
			particlesB = new Particle[maxParticles * 2];
			weights = new double[maxParticles * 2];
			cumulativeWeights = new double[maxParticles * 2];
		 }
		for (int i = 0; i < particlesA.length; i++) {
			particlesA[i] = new Particle();
			particlesB[i] = new Particle();
		}

		// particle arrays and weights
		this.particlesA = particlesA;
		this.particlesB = particlesB;
		this.particles = particlesA;
		this.nextParticles = particlesB;
		this.weights = weights;
		
		// data report for listeners
		this.stats = new FilterEstimate();

		// number of particles reserved for recovery
		this.recoveryCount = 0;

		// cached signal model lookups
		// we maintain one map of cell -> signal-score for each potential bin a particle could have
		signalCaches = new SparseArray[Config.BINS.length];
		for (int i = 0; i < Config.BINS.length; i++) {
			signalCaches[i] = new SparseArray<Double>();
		}
	}

	/**
	 * Gets the name of this filter.
	 *
	 * @return the name of this filter
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Checks if is initialized.
	 *
	 * @return true, if the filter has particles and is processing
	 */
	public boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * Update the filter, running the next step and setting stats for the most recent step &amp; scan.
	 *
	 * @param scans the wifi scan to use, if any
	 * @param steps the number of detected steps since the last update
	 * @param absDeg the compass-provided heading
	 * @param relDeg the gyro-provided heading delta
	 */
	public void update(ScanSet scans, int steps, double absDeg, double relDeg) {
		final long start = System.currentTimeMillis();
		final boolean hasScan = scans != null && scans.size > 0;
		
		// initialize the particle filter, if needed
		 if (!initialized && hasScan) {
			initParticles(scans);
		}

		// predict & update the particle filter
		if (initialized) {
			predict(steps, absDeg, relDeg);
			// Weights are updated even without a scan. The distance check still kills particles
			// that walk out of mapped areas.
			updateWeights(scans);
			if (hasScan) {
				// in gyro mode, resample stratified during the first steps, otherwise multinomial
				resample(settings.mode == Config.Mode.GYRO && stepCount <= settings.compassStepLimit);
				// on the first scan, gyro and auto particles get random headings
				if ((settings.mode == Config.Mode.GYRO || settings.mode == Config.Mode.AUTO) && scanCount == 0) {
					randomizeHeadings();
				}
				scanCount++;
			}
		}
		updateEstimate();
		
		// stats
		stats.elapsedMillis = System.currentTimeMillis() - start;
		stats.stepDistance = steps * settings.stepLength;
		stats.scanSize = hasScan ? scans.getSize() : 0;
		stats.scans = scans;
		stats.absDeg = absDeg;
		stats.relDeg = relDeg;
		// weightTotal is the live slot count, so this ratio is the mean weight per slot.
		stats.weightRatio = weightSum / weightTotal;
		stats.headingMode = headingMode;
		stats.particles = particles;
		stats.particleCount = particleCount;
	}

	/**
	 * Initialize the particle filter with the given scans, filling the particle set up to 100 particles.
	 *
	 * @param scans the scans to use
	 */
	public void initialize(ScanSet scans) {
		if (scans != null && scans.size > 0) {
			// The particle set is topped up to 100 in total. This relies on the array being at
			// least 100 long, which the recovery constructor branch guarantees.
			recoveryCount = 100 - particleCount;
			initParticles(scans);
		}
	}

	/**
	 * Assign random heading values to all particles.
	 */
	public void randomizeHeadings() {
		for (int i = 0; i < (particleCount + recoveryCount); i++) { 
			particles[i].heading = (float) (Math.random() * 360.0);
		}
	}
	
	/**
	 * Absorb particles from another filter, making them available for recovery.
	 *
	 * @param particleFilter the particle filter to absorb
	 */
	public void absorb(ParticleFilter particleFilter) {
		// copy the other filter's particles into the recovery slots
		recoveryCount = Math.min(particles.length - particleCount, particleFilter.particleCount);
		for (int i = 0; i < recoveryCount; i++) { 
			particles[particleCount + i].copyFrom(particleFilter.particles[i]);
			weights[particleCount + i] = 1.0; // uniform weight
		}
		initialized = true;
	}
	
	/**
	 * Gets the last-updated filter stats.
	 *
	 * @return the filter stats
	 */
	public FilterEstimate getStats() { return stats; }
	
	/**
	 * Gets the last location estimate.
	 *
	 * @return the estimate
	 */
	public LatLng getEstimate() {
		return estimate;
	}
	
	/**
	 * Gets the spread of the last location estimate: the largest distance of a live particle from the weighted mean.
	 *
	 * @return the spread of the estimate
	 */
	public double getSpread() {
		return spread;
	}
	
	/**
	 * Initialize the particles around the fingerprint cells matching the given scan.
	 *
	 * @param scanSet the Wi-Fi scan to use for particle initialization
	 */
	private void initParticles(ScanSet scanSet) {
		// without a scan there is nothing to place the particles around
		if (scanSet == null || scanSet.size == 0) {
			initialized = false;
			return;
		}
		long start = System.currentTimeMillis();
		double[] point = new double[2];
		ScanSet clone = new ScanSet();
		clone.copyFrom(scanSet);
		fingerprintDb.mapObservedAps(clone);

		// collect the cells matching the scan, with a count for each cell
		int cellCount = fingerprintDb.collectTrainedCells(clone, matchedIds, matchedCounts);
		// no cell matches the scan, so there is nowhere to place the particles
		if (cellCount == 0) {
			initialized = false;
			return;
		}
		int n = 0; // total of the cell counts
		for (int j = 0; j < cellCount; j++) {
			n += matchedCounts[j];
			matchedCounts[j] = n; // this is now an accumulator, for when we write particles
		}

		// place each particle in a matched cell, chosen in proportion to the cell counts
		for (int i = 0; i < (particleCount + recoveryCount); i++) {
			// use the particle accumulator to locate a particle, and use that cell's index
			int k = (int) (n * Math.random());
			int j = 0;
			// matchedCounts now holds running totals, so the first cell whose total exceeds k is
			// picked in proportion to its count. With counts 3, 5, 2 the totals are 3, 8, 10 and n
			// is 10; k in 0..2 selects the first cell, 3..7 the second, 8..9 the third.
			while (k >= matchedCounts[j]) {
				j++;
			}
			int cellIndex = matchedIds[j];
			LatLng centroid = fingerprintDb.randomCellLocation(cellIndex);
			GeoUtils.computeDestination(
				centroid.lat, centroid.lng,
				Math.random() * 360.0, Math.random() * settings.initRadius,
				point);
			particles[i].x = (float) point[0];
			particles[i].y = (float) point[1];
			particles[i].heading = (float) (Math.random() * 360.0);
			particles[i].headingOffset = 0;
			particles[i].bin = settings.randomBins ? Config.BINS[(int) (Math.random() * Config.BINS.length)] : 0;
			
			// auto-mode particles get a heading mode (relative or compass-offset) and initial heading offset
			if (settings.mode == Config.Mode.AUTO) {
				particles[i].isRelativeMode = Math.random() > 0.5;
				if (!particles[i].isRelativeMode) {
					particles[i].headingOffset = (short) Math.round(random.nextGaussian() * settings.headingStdDev);
				}
			}
			weights[i] = 1.0;
		}
		weightSum = particleCount + recoveryCount;
		weightTotal = particleCount + recoveryCount;
		initialized = true;
		stepCount = 0;
		scanCount = 0;

		stats.reset();
		stats.elapsedMillis = System.currentTimeMillis() - start;
		stats.particles = particles;
		stats.particleCount = particleCount;
		stats.headingMode = headingMode;
	}
	
	/**
	 * Predicts a new particle set, deviating by step length.
	 *
	 * @param steps the steps taken since the last update
	 * @param absDeg the compass bearing
	 * @param relDeg the gyro heading delta
	 */
	private void predict(int steps, double absDeg, double relDeg) {
		// update particles, mode-specific
		switch (settings.mode) {
		case AUTO:
			predictAuto(steps, absDeg, relDeg);
			break;
		case COMPASS:
			predictCompass(steps, absDeg);
			break;
		case GYRO:
			predictGyro(steps, absDeg, relDeg);
			break;
		case NONE:
			predictNone(steps);
			break;
		}
	}

	/**
	 * In auto mode, some particles follow a relative-mode (gyro) filter, others follow the compass with an offset.
	 *
	 * @param steps the number of detected steps since the last update
	 * @param absDeg the compass-provided heading
	 * @param relDeg the gyro-provided heading delta
	 */
	private void predictAuto(int steps, double absDeg, double relDeg) {
		double[] point = new double[2];
		
		// update each particle's location by the step-length and a random deviation
		for (int i = 0; i < particleCount + recoveryCount; i++) {
			// skip particles effectively killed
			if (weights[i] == 0d) {
				continue;
			}
			final double stepLength = (steps * (settings.stepLength + random.nextGaussian() * settings.stepLengthStdDev));
			
			// relative-mode particles follow the gyro delta, the others follow the compass with their own offset
			double newHeading;
			if (particles[i].isRelativeMode) {
				newHeading = particles[i].heading + relDeg + random.nextGaussian() * settings.gyroStdDev;
				// if the heading strays more than 90deg from the compass, pick a new one within +/-90deg of the compass
				if (Math.abs(GeoUtils.angleDifference(absDeg, newHeading)) > 90) {
					newHeading = absDeg + 2 * (Math.random() - 0.5) * 90;
				}
			} else {
				// let the heading offset drift
				particles[i].headingOffset += random.nextGaussian() * settings.headingStdDev;
				newHeading = absDeg + particles[i].headingOffset;
			}
			GeoUtils.computeDestination(
				particles[i].x, particles[i].y,
				Math.toRadians(newHeading),
				stepLength, point);
			particles[i].x = (float) point[0];
			particles[i].y = (float) point[1];
			particles[i].heading = (float) newHeading;
		}
		stepCount += steps;
	}

	/**
	 * In compass mode, all particles follow an absolute-mode filter.
	 *
	 * @param steps the number of detected steps since the last update
	 * @param absDeg the compass-provided heading
	 */
	private void predictCompass(int steps, double absDeg) {
		double[] point = new double[2];
		
		// update each particle's location by the step-length and a random deviation
		final int particleTotal = particleCount + recoveryCount;
		for (int i = 0; i < particleTotal; i++) {
			final double stepLength = (steps * (settings.stepLength + random.nextGaussian() * settings.stepLengthStdDev));
			double newHeading = absDeg + random.nextGaussian() * settings.headingStdDev;
			GeoUtils.computeDestination(
				particles[i].x, particles[i].y,
				Math.toRadians(newHeading), 
				stepLength, point);
			particles[i].x = (float) point[0];
			particles[i].y = (float) point[1];
			particles[i].heading = (float) newHeading;
		}
	}

	/**
	 * In gyro mode, use compass for a few in the first few steps, then switch all particles over to relative differential.
	 *
	 * @param steps the number of detected steps since the last update
	 * @param absDeg the compass-provided heading
	 * @param relDeg the gyro-provided heading delta
	 */
	private void predictGyro(int steps, double absDeg, double relDeg) {
		double[] point = new double[2];
		
		// update each particle's location by the step-length and a random deviation
		for (int i = 0; i < particleCount + recoveryCount; i++) {
			final double stepLength = (steps * (settings.stepLength + random.nextGaussian() * settings.stepLengthStdDev));
			
			double newHeading;
			// Only the first compassFraction of the regular particles use the compass, and only
			// until compassStepLimit steps have been counted. Recovery slots always follow the
			// gyro.
			if ((stepCount <= settings.compassStepLimit) && (i < (int) (settings.compassFraction * particleCount))) {
				// the first steps of a walk: a fraction of the particles use the compass heading
				newHeading = absDeg + random.nextGaussian() * settings.headingStdDev;
			} else {
				// the rest of the time: use relative gyro changes
				newHeading = particles[i].heading + relDeg + random.nextGaussian() * settings.gyroStdDev;
			}
			GeoUtils.computeDestination(
				particles[i].x, particles[i].y,
				Math.toRadians(newHeading), 
				stepLength, point);
			particles[i].x = (float) point[0];
			particles[i].y = (float) point[1];
			particles[i].heading = (float) newHeading;
		}
		stepCount += steps;
	}

	/**
	 * A filter that doesn't bother with heading, moving each particle in a random direction.
	 *
	 * @param steps the number of detected steps since the last update
	 */
	private void predictNone(int steps) {
		double[] point = new double[2];
		
		// update each particle's location by the step-length and a random deviation
		for (int i = 0; i < particleCount + recoveryCount; i++) {
			final double stepLength = (steps * (settings.stepLength + random.nextGaussian() * settings.stepLengthStdDev));
			final double newHeading = Math.random() * 360.0;
			GeoUtils.computeDestination(
				particles[i].x, particles[i].y,
				Math.toRadians(newHeading), 
				stepLength, point);
			particles[i].x = (float) point[0];
			particles[i].y = (float) point[1];
			particles[i].heading = (float) newHeading;
		}
	}

	/**
	 * Update the particle weights. In fingerprint mode they are scaled by the signal likelihood and divided by a
	 * power of the distance to the nearest fingerprint cell; particles too far from any cell are killed.
	 *
	 * @param scans the scans to use, if any
	 */
	private void updateWeights(ScanSet scans) {
		weightSum = 0.0;
		
		// WiFi fingerprint puts zero probability on unmapped areas
		if (settings.positioningMethod == Config.PositioningMethod.FINGERPRINTS) {
			final boolean hasScan = scans != null && scans.size > 0;
			
			// adjust the weight exponent, depending on the number of APs in the scan
			final double weightExponent = weightExponent(hasScan ? scans.size : 0);
							
			// reset the distance and signal caches shared across particles
			clearCaches();
			final GridCursor probe = fingerprintDb.createCell();
			final GridCursor cell = fingerprintDb.createCell();
			for (int i = 0; i < particleCount + recoveryCount; i++) {
				// skip particles effectively killed
				if (weights[i] == 0d) { 
					continue; 
				}
				probe.setLocation(particles[i].x, particles[i].y);
				final double distance = getCachedDistance(probe, cell, fingerprintIndices);
				final boolean isAllowed = fingerprintDb.isAllowedCell(probe);
				
				// kill particles in unmapped areas
				if (Double.isNaN(distance) || distance > settings.maxCellDistance) {
					this.weights[i] = 0d;
				} else {
					// Note: if we get no scan data, then the particle weights remain constant, we're just walking
					if (hasScan) {
						double signalValue = getCachedSignal(
							scans, particles[i].bin,
							cell, fingerprintEstimate, fingerprintIndices); 
						// Distances of 1 or less leave the weight undivided. This stops the power
						// from inflating the weight of particles that sit almost on a cell.
						final double f = distance <= 1.0 ? 1.0 : Math.pow(distance, settings.distanceExponent);
						this.weights[i] *= Math.pow(signalValue, weightExponent) / f;
						if (!isAllowed) {
							// not in an allowed area
							this.weights[i] *= 0d;
						}
					}
				}
				weightSum += this.weights[i];
			}
			// When every particle has been killed, the filter drops to uninitialized, and the next
			// update with a scan re-seeds it from the fingerprints.
			if (weightSum == 0d) {
				initialized = false;
			}
		} else {
			// other signal models work like this
			double weightExponent = weightExponent(signalModel.countAps(scans));
			for (int i = 0; i < particleCount + recoveryCount; i++) {
				// This branch overwrites each weight instead of multiplying it, so weights carry
				// no history from earlier scans and killed particles come back.
				weights[i] = Math.pow(signalModel.likelihood(scans, new LatLng(particles[i].x, particles[i].y)), weightExponent);
				weightSum += weights[i];
			}
		}
		weightTotal = particleCount + recoveryCount;
	}

	/**
	 * Clear all signal caches.
	 */
	private void clearCaches() {
		for (int i = 0; i < Config.BINS.length; i++) {
			signalCaches[i].clear();
		}
		lookupHits = 0;
		lookupMisses = 0;
		
		nearestCellCache.clear();
		distanceCache.clear();
		cacheHits = 0;
		cacheMisses = 0;
	}

	/**
	 * Find the fingerprint cell closest to the given probe. Caches the results for repeated use.
	 *
	 * @param probe the cell to find
	 * @param nextCell receives the closest fingerprint cell
	 * @param fingerprintIndices scratch space to store closest neighbors
	 * @return cached or calculated distance to the closest neighbor
	 */
	private float getCachedDistance(GridCursor probe, GridCursor nextCell, int[] fingerprintIndices) {
		// do we already have the distance?
		float distance = distanceCache.get(probe.index, Float.POSITIVE_INFINITY);
		// -1 is read only on a miss, and in that case findNearestCell overwrites nextCell, so the
		// default is never passed to setIndex.
		int closestIndex = nearestCellCache.get(probe.index, -1);
		
		// use the cached result, or calculate & store it
		if (!Float.isInfinite(distance)) {
			cacheHits++;
			nextCell.setIndex(closestIndex);
		} else {
			cacheMisses++;
			distance = fingerprintDb.findNearestCell(probe, nextCell, fingerprintIndices);
			distanceCache.put(probe.index, distance);
			nearestCellCache.put(probe.index, nextCell.index);
		}
		return distance;
	}
	
	/**
	 * Calculates, caches &amp; returns the scan-likelihood for the requested parameters.
	 *
	 * @param scans the scans to use
	 * @param particleBin the particle bin to use
	 * @param fingerprintCell the cell to pull point data from
	 * @param signalEstimate the container for the query score
	 * @param fingerprintIndices the scratch space buffer of neighbors
	 * @return the score of the requested cell on the given fingerprint
	 */
	private double getCachedSignal(ScanSet scans, byte particleBin, 
			GridCursor fingerprintCell, FingerprintModel.CellScore signalEstimate, int[] fingerprintIndices) {
		// cache slot for this bin
		int index = (particleBin - Config.BINS[0]) / 5;
		// The cache key holds only the nearest fingerprint cell, not the particle position.
		// Particles in the same bin that share a nearest cell reuse one likelihood value.
		Double signalValue = signalCaches[index].get(fingerprintCell.index);
		if (signalValue != null) {
			lookupHits++;
		} else {
			lookupMisses++;
			fingerprintDb.computeLikelihood(scans, particleBin, fingerprintCell, fingerprintEstimate, fingerprintIndices);
			signalValue = fingerprintEstimate.value;
			signalCaches[index].put(fingerprintCell.index, signalValue);
		}
		return signalValue;
	}
	
	/**
	 * Randomly select particles, with replacement, weighted by their current fitness (i.e. weight), and use them
	 * to fill the particle set for the next round of prediction and weighting.
	 *
	 * @param stratified whether to use stratified instead of multinomial resampling
	 */
	private void resample(boolean stratified) {
		// resample all particles, including the part that'll be used for recovery
		final int particleTotal = particleCount + recoveryCount;
		
		// calculate the accumulated sum (normalized to 1), for weighted sampling
		// The sums divide by weightSum, which is nonzero here only because updateWeights marks the
		// filter uninitialized when every weight is zero. The non-fingerprint branch has no such
		// guard, so a zero sum there gives NaN entries.
		cumulativeWeights[0] = weights[0] / weightSum;
		for (int i = 1; i < particleTotal; i++) {
			cumulativeWeights[i] = cumulativeWeights[i - 1] + weights[i] / weightSum;
		}
		// Forcing the last entry to exactly 1 absorbs floating-point rounding in the running sum.
		// Without it a draw close to 1 could run past the end of the array in the selection loops.
		cumulativeWeights[particleTotal - 1] = 1d;
		if (stratified) {
			resampleStratified();
		} else {
			resampleMultinomial();
		}

		// semi-sticky movement modes in auto mode
		if (settings.mode == Config.Mode.AUTO) {
			for (int i = 0; i < particleTotal; i++) {
				// About 30% of particles re-draw their heading mode on each resample, and half of
				// those land in each mode. This keeps both modes in the population.
				if (Math.random() > 0.7) {
					particles[i].isRelativeMode = Math.random() > 0.5;
					if (!particles[i].isRelativeMode) {
						particles[i].headingOffset = (short) Math.round(random.nextGaussian() * settings.headingStdDev);
					}
				}
			}
		}

		// after resampling, the recovery particles are no longer used
		recoveryCount = 0;
	}

	/**
	 * Performs simple multinomial resampling.
	 */
	private void resampleMultinomial() {
		// Only particleCount particles are drawn, while selection spans all particleCount +
		// recoveryCount entries of the cumulative sum, so recovery particles can be chosen.
		for (int i = 0; i < particleCount; i++) {
			// select a particle at random, weighted according to the CDF array
			final double selected = Math.random();
			int selectedIndex = 0;
			while (selected > cumulativeWeights[selectedIndex]) {
				selectedIndex++;
			}
			// copy the selected particle into the next particle-set slot
			nextParticles[i].copyFrom(particles[selectedIndex]);
			weights[i] = 1d;
		}
		
		// swap the pool references
		Particle[] temp = particles;
		particles = nextParticles;
		nextParticles = temp;
	}

	/**
	 * Stratified resampling.
	 */
	private void resampleStratified() {
		// uniform rv ~ U[0,1/N]
		double sampled = Math.random() / particleCount;
		
		// select particles
		int selectedIndex = 0;
		for (int i = 0; i < particleCount; i++) {
			// sample at a [0,1/N] offset in each tranche of particles
			final double selected = sampled + (double) i / particleCount;
			
			// select particle according to the CDF array
			while (selected > cumulativeWeights[selectedIndex]) {
				selectedIndex++;
			}
			
			// copy the selected particle into the next particle-set slot
			nextParticles[i].copyFrom(particles[selectedIndex]);
			weights[i] = 1d;
		}
		// swap the pool references
		final Particle[] tempParticles = particles;
		particles = nextParticles;
		nextParticles = tempParticles;
	}

	/**
	 * Weight exponent: 1 without APs, otherwise the configured exponent, or 1 / number of APs if the configured
	 * exponent is (nearly) zero.
	 *
	 * @param apCount the number of APs seen (i.e. the scan size)
	 * @return the weight exponent to use when scaling particles' fitness (i.e. weights)
	 */
	private double weightExponent(int apCount) {
		if (apCount == 0) { 
			return 1.0;
		} else {
			// if the configuration sets a weight-exponent of zero (or really small), we use the alternative normalization
			// factor, 1/(number of observed APs)
			return settings.weightExponent < 0.00001 ? 1.0 / apCount : settings.weightExponent; 
		}
	}
	
	/**
	 * Updates the filter's current overall location estimate.
	 */
	private void updateEstimate() {
		// skip estimation if we haven't created particles yet
		if (!initialized) {
			estimate = null;
			spread = Double.POSITIVE_INFINITY;
			return;
		}
		
		// weighted mean of the live particles
		double xSum = 0d, ySum = 0d, total = 0d;
		int alive = 0;
		// Only the regular slots contribute to the estimate. Particles with weight 0 or NaN fail
		// the "> 0" test and are skipped.
		for (int i = 0; i < particleCount; i++) {
			// skip particles effectively killed
			if (!(weights[i] > 0)) {
				continue; 
			}
			xSum += particles[i].x * weights[i];
			ySum += particles[i].y * weights[i];
			total += weights[i];
			alive++;
		}
		
		// no live particles
		if (alive == 0) {
			// When no particle is alive, the previous estimate and spread are kept unchanged.
			return;
		}
		estimate = new LatLng(xSum / total, ySum / total);
		
		// use the mean to determine the spread, then snap the estimate to the nearest particle in an allowed area
		double spread = 0d;
		double minDistance = Double.POSITIVE_INFINITY;
		int bestParticle = -1;
		for (int i = 0; i < particleCount; i++) {
			// skip particles effectively killed
			if (!(weights[i] > 0)) {
				continue; 
			}
			double distance = GeoUtils.haversineDistance(estimate.lat, estimate.lng, particles[i].x, particles[i].y);
			if (distance > spread) { 
				spread = distance;
			}
			// The estimate snaps to the nearest particle that lies in an allowed point. If none
			// qualifies, the weighted mean stands as the estimate.
			if (distance < minDistance && fingerprintDb.allowsPoint(particles[i].x, particles[i].y)) {
				minDistance = distance;
				bestParticle = i;
			}
		}
		
		// snap the estimate to the best particle, if any
		if (bestParticle != -1) {
			estimate = new LatLng(particles[bestParticle].x, particles[bestParticle].y);
		}
		
		// toggle external vars
		this.spread = spread;
	}

	/**
	 * Single particle handset estimate.
	 */
	public static class Particle {
		public volatile float x;
		public volatile float y;
		public volatile float heading;
		public volatile byte bin;             // signal bin
		public volatile boolean isRelativeMode;  // auto-movement mode, true=relative (gyro), false=compass with offset
		public volatile short headingOffset;  // compass heading offset, used in auto mode

		/**
		 * Copy all data of the given particle into the current object.
		 *
		 * @param particle the particle to copy
		 */
		public void copyFrom(Particle particle) {
			this.x = particle.x;
			this.y = particle.y;
			this.heading = particle.heading;
			this.bin = particle.bin;
			this.isRelativeMode = particle.isRelativeMode;
			this.headingOffset = particle.headingOffset;
		}
		
		/**
		 * Returns a summary of the particle.
		 */
		@Override
		public String toString() {
			return String.format("%.6f, %.6f, %d deg", x, y, (int) heading);
		}
	}

	/**
	 * Runnable for the execution queue, updates a particle filter.
	 */
	public static class FilterRunnable implements Runnable {
		private static volatile ScanSet sharedScan = new ScanSet(); // shared, across all runnables, allocated once
		
		final private ParticleFilter next; // the other filter to update, first
		final private ParticleFilter filter; // local reference, to report on
		final private int steps; // number of steps
		final private double absDeg; // compass heading
		final private double relDeg; // relative gyro delta
		
		/**
		 * Instantiates a new runnable.
		 *
		 * @param filter the filter to update
		 * @param next filter-in-waiting
		 * @param scans the wifi scan to process
		 * @param steps the number of steps to move
		 * @param absDeg the compass heading to use
		 * @param relDeg the trailing-heading-delta from the gyro
		 */
		public FilterRunnable(ParticleFilter filter, ParticleFilter next, ScanSet scans, int steps, double absDeg, double relDeg) {
			this.filter = filter;
			this.next = next;
			
			// copy the scans into the shared scan set
			FilterRunnable.sharedScan.copyFrom(scans);
			
			this.steps = steps;
			this.absDeg = absDeg;
			this.relDeg = relDeg;
			
		}
		
		@Override
		public void run() {
			// The other filter is updated first, then this one, and both use the same shared scan.
			if (next != null) {
				next.update(FilterRunnable.sharedScan, steps, absDeg, relDeg);
			}
			if (filter != null) {
				filter.update(FilterRunnable.sharedScan, steps, absDeg, relDeg);
			}
			LocationEngine.getInstance().onScanTimeout("all");
		}

		@Override
		public String toString() {
			// filter.name is read without the null check that run() applies.
			return String.format("FilterRunnable, pf %s, %d scans, %d steps, %.1f abs deg, %.1f rel deg", filter.name, FilterRunnable.sharedScan.getSize(), steps, absDeg, relDeg);
		}
	}

}
