package com.zalsalin.indoors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsalin.indoors.filter.FilterEstimate;
import com.zalsalin.indoors.filter.ParticleFilter;
import com.zalsalin.indoors.fingerprints.BeaconSource;
import com.zalsalin.indoors.fingerprints.FingerprintModel;
import com.zalsalin.indoors.fingerprints.IndoorsBundle;
import com.zalsalin.indoors.fingerprints.MotionModel;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.FingerprintMatcher;
import com.zalsalin.indoors.locate.GeoUtils;
import com.zalsalin.indoors.locate.LatLng;
import com.zalsalin.indoors.locate.ScanSet;
import com.zalsalin.indoors.locate.ScanTracker;
import com.zalsalin.indoors.locate.SiteConfig;
import com.zalsalin.indoors.net.HttpCallback;
import com.zalsalin.indoors.net.SiteDataClient;
import com.zalsalin.indoors.orientation.OrientationTracker;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton indoor location engine driven by wifi and iBeacon scans
 */
public class LocationEngine {

    // ------------------------------------------------------------------------
    // Builtin Types
    // ------------------------------------------------------------------------

    /**
     * The states of the location engine
     */
    public enum EngineState {
        INSTANTIATED, // Engine has been instantiated only
        INITIALIZING, // Engine is loading site data
        READY, // Engine has loaded site data, is ready
        RUNNING, // Engine is scanning and updating filters
        PAUSED,
        STOPPED, // Engine has stopped scanning and sensors
        ERROR // Engine failed to load site data
    }

    /*
     * Possible reasons for failure.
     */
    public enum EngineError {
        NETWORK_ERROR, // No usable response from the server
        INVALID_ACCOUNT, // Server answered 401
        MISSING_TRAINING, // Not every requested level was returned
        LEVEL_NOT_FOUND, // Server answered 404
        INVALID_REQUEST, // Server answered 400
        INVALID_JSON_DATA // JSON arrays empty or of different lengths
    }

    /**
     * Interface to receive location update callbacks
     */
    public interface EngineListener {
        public void onStateChanged(EngineState newState);

        public void onLocation(LocationFix fix);
    }

    /**
     * Interface to receive debugging callbacks
     */
    public interface StatusListener {
        public void onEstimate(String filterName, FilterEstimate stats);

        public void onMessage(String message);

        public void onScanTiming(long interval, int scanCount, int numAps);

        public void onRecoveryTiming(long interval, int scanCount, int numAps);
    }

    /**
     * Packaged location fix
     */
    public static class LocationFix {
        public final String siteId;
        public final int floor;
        public final double x;
        public final double y;
        public final double accuracy;

        public LocationFix(String siteId, int level, double x, double y, double accuracy) {
            this.siteId = siteId;
            this.floor = level;
            this.x = x;
            this.y = y;
            this.accuracy = accuracy;
        }

        @Override
        public String toString() {
            return String.format("ZalsalinIndoorsLocation: %s, %d, %.6f, %.6f, %.2f", siteId, floor, x, y, accuracy);
        }
    }

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    // Singleton
    private static final LocationEngine INSTANCE = new LocationEngine();

    // Engine interfaces to the App
    private Context context;
    private volatile EngineState state;
    private volatile EngineError errorCode;
    private final List<EngineListener> locationListeners;
    private final List<StatusListener> statusListeners;

    // Engine interfaces
    private BeaconSource beaconSource;

    // Message handler runs in main thread
    private Handler handler;
    private Message tickMessage;
    private Timer timer;
    private TimerTask periodicTask; // sends MSG_PERIODIC while running

    // Network data
    private Config config;
    private SiteConfig siteConfig;
    private SiteDataClient siteDataClient;
    private long initStartTime; // time the last load was started

    // Wifi
    private WifiManager wifiManager;
    private Runnable scanRunnable;
    private BroadcastReceiver scanReceiver;
    private ScanSet[] signalVectors; // rotating buffer of ScanSets
    private int vectorIndex; // index of last ScanSet loaded with scan
    private long lastScanTime; // timestamp of last scan start
    private long scanIntervalAverage; // recent average of actual scan interval
    private LinkedList<String> bssidList; // reused for fillScanSet
    private LinkedList<Integer> rssiListSorted; // reused for fillScanSet

    // Sensors
    private OrientationTracker motionSensors;
    private ScanTracker wifiBuffer; // sliding window of wifi scans
    private ScanTracker beaconBuffer; // sliding window of beacon scans
    private ScanSet currentVector; // merged ScanSet fed to the filters
    private volatile Map<Integer, FingerprintModel> fingerprintMaps;
    private volatile HashSet<String> knownBssids; // Used in fillScanSet
    private MotionModel motionModel; // used in resetFilters
    private int currentLevel;
    FingerprintMatcher levelSelector;

    // Filtering
    private Executor executor;
    private ParticleFilter mainFilter;
    private ParticleFilter recoveryFilter; // Only instantiated during recovery mode
    private long filterStartTime; // time last filter was started
    private LocationFix lastFix; // most recent successful fix
    private long stateFlags; // bit 1: no valid level, bit 2: stationary
    private long lastFixTime; // Time of the last location fix.
    private long lastListenerTime;
    private boolean scanPaused;
    private int stepCount;
    private int stepsSinceReset; // Number of steps since last filter reset
    private int updateCount; // Filter updates without steps since last reset
    private double lastHeading;
    protected double smoothedLogRssiFast; // Fast moving average of the log filter estimate value
    protected double smoothedLogRssiSlow; // Slow moving average of the log filter estimate value

    // debugging
    private int wifiScanCount;
    private int beaconScanCount;

    // ------------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------------

    /**
     * Constructs a new location engine. Private because singleton.
     *
     */
    private LocationEngine() {
        this.state = EngineState.INSTANTIATED;
        this.beaconSource = null;
        this.locationListeners = new ArrayList<EngineListener>();
        this.statusListeners = new ArrayList<StatusListener>();

        this.siteDataClient = new SiteDataClient();
        this.executor = Executors.newFixedThreadPool(1);

        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LocationEngine.this.handleMessage(msg);
            }
        };

        this.tickMessage = this.handler.obtainMessage(MSG_PERIODIC);
        this.timer = new Timer("periodicCheckTimer");

        // Wifi
        this.scanRunnable = new Runnable() {
            public void run() {
                if (wifiManager.startScan()) {
                    lastScanTime = System.currentTimeMillis();
                }
            }
        };
        this.signalVectors = new ScanSet[10];
        for (int i = 0; i < this.signalVectors.length; ++i) {
            this.signalVectors[i] = new ScanSet();
        }
        this.vectorIndex = -1;
        this.wifiBuffer = new ScanTracker();
        this.beaconBuffer = new ScanTracker();
        this.currentVector = new ScanSet();
        this.bssidList = new LinkedList<String>();
        this.rssiListSorted = new LinkedList<Integer>();

        // Sensors
        this.motionSensors = new OrientationTracker();
        this.motionSensors.addListener(new OrientationTracker.Listener() {
            @Override
            public void onStepCount(int steps) {
                onSteps(steps);
            }
        });

        // Wifi scanning
        this.wifiScanCount = 0;
        this.beaconScanCount = 0;
        this.scanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LocationEngine.this.handleScan(LocationEngine.this.wifiManager.getScanResults(), true);
            }
        };
    }

    /**
     * Entry point for singleton instance
     */
    public static LocationEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the engine in a non-blocking state, pulling fingerprint data from
     * the server
     *
     * @param siteConfig the site obect with authentication and paths
     * @param config the object that holds the configuration parameters
     */
    public void startWithNetwork(SiteConfig siteConfig, Config config) {
        // A second start while loading is ignored, so only one fetch or parse runs at a time.
        if (this.state == EngineState.INITIALIZING)
            return; // illegal
        
        this.initStartTime = System.currentTimeMillis();
        this.siteConfig = siteConfig;
        // MIN_VALUE+1 marks "no level chosen yet"; updateFilters and hasMatchedAps skip all filter
        // work while it holds.
        this.currentLevel = Integer.MIN_VALUE+1;
        this.config = config;
        siteDataClient.setCredentials(this.siteConfig.username, this.siteConfig.password);
        siteDataClient.setBaseUrl(siteConfig.baseUrl);
        siteDataClient.fetchNibundle(this.siteConfig.siteId, GeoUtils.join(siteConfig.levelIds, ","),
                new HttpCallback(HttpCallback.ResponseType.BYTE_ARRAY) {
                    final HttpCallback callback = this;

                    @Override
                    protected void onSuccess() {
                        // Do not block main thread with result flush and parse
                        new Thread() {

                            @Override
                            public void run() {
                                handleBundleResponse(callback);
                            }
                        }.start();
                    }

                    @Override
                    protected void onFailure() {
                        // Do not block main thread with result flush and parse
                        new Thread() {

                            @Override
                            public void run() {
                                handleBundleResponse(callback);
                            }
                        }.start();
                    }
                });

        this.state = EngineState.INITIALIZING;
        notifyStateChanged();
    }

    public void startWithJson(SiteConfig site, Config config, JSONArray ids, JSONArray fingers, JSONArray filters) {
        if (this.state == EngineState.INITIALIZING)
            return;
        
        this.initStartTime = System.currentTimeMillis();
        this.siteConfig = site;
        this.currentLevel = Integer.MIN_VALUE+1;
        this.config = config;
        this.config.prepare();
        this.state = EngineState.INITIALIZING;
        notifyStateChanged();
        // Do not block main thread with result flush and parse
        new Thread() {

            @Override
            public void run() {
                loadFromJson(ids, fingers, filters);
            }
        }.start();
    }

    /**
     * Once a config and server have been loaded, the app can call start with
     * the engine already downloaded to save startup lag.
     *
     * @param context the the context to provide to the WifiManager. Generally
     *            this is the start-up activity.
     */
    public void start2(Context context, Config newConf) {
        // start2 needs site data loaded, so it returns unless the state is READY, RUNNING, PAUSED
        // or STOPPED.
        if ((this.state == EngineState.INSTANTIATED) || (this.state == EngineState.ERROR)
                || (this.state == EngineState.INITIALIZING))
            return;

        boolean settingsChanged = newConf != null && !newConf.equals(this.config);
        // Initial state shared by both first and subsequent start2 calls
        this.context = context;

        // STOPPED and READY mean fingerprints must be rebuilt with the current config; a changed
        // config forces the same even from PAUSED.
        if ((this.state == EngineState.STOPPED) || (this.state == EngineState.READY) || settingsChanged) {
            // first call to start2 after loading, or new settings
            this.lastFix = null;
            if (newConf != null) {
                this.config = newConf;
            }
            this.config.prepare();
            this.reloadFingerprints();
            this.levelSelector = new FingerprintMatcher(this.config, this.fingerprintMaps);
            this.currentLevel = this.levelSelector.getCurrentLevel();
        } else if ((this.state == EngineState.PAUSED) && (this.config.mode == Config.Mode.GYRO)) {
            this.notifyMessage("reshuffling filter");
            this.mainFilter.randomizeHeadings();
            if (this.recoveryFilter != null) {
                this.recoveryFilter.randomizeHeadings();
            }
        }

        // Re-start the sensors
        this.motionSensors.start(this.context);
        this.wifiBuffer.reset();
        this.beaconBuffer.reset();
        this.currentVector.clear();
        this.startSensors();
        // Sends MSG_PERIODIC every second from the timer thread; the handler runs onPeriodicCheck
        // on the main thread.
        this.periodicTask = new TimerTask() {

            @Override
            public void run() {
                LocationEngine.this.handler.obtainMessage(MSG_PERIODIC).sendToTarget();
            }
        };
        this.timer.scheduleAtFixedRate(this.periodicTask, 0, 1000);

        this.filterStartTime = System.currentTimeMillis();
        this.lastFixTime = 0;
        this.lastListenerTime = 0;
        this.stateFlags = 0;
        this.state = EngineState.RUNNING;
        notifyStateChanged();
    }

    /**
     * Stops all studying or listening, keeps server and wifiManager intact.
     */
    public void stop() {
        if ((this.state == EngineState.RUNNING) || (this.state == EngineState.PAUSED)) {
            this.motionSensors.stop();
            this.stopSensors();
            // The periodic task ends here, and purge drops it from the timer; start2 schedules a
            // new one.
            this.periodicTask.cancel();
            this.timer.purge();
            // Cleared after stopSensors, which needs the context to unregister the wifi receiver.
            this.context = null;
            this.state = EngineState.STOPPED;
            notifyStateChanged();
        }
    }

    // ------------------------------------------------------------------------
    // Getters/Setters
    // ------------------------------------------------------------------------

    public EngineError getErrorCode() {
        return this.errorCode;
    }

    public LocationFix getLastFix() {
        return this.lastFix;
    }

    public long getLastFixTime() {
        return this.lastFixTime;
    }

    public long getStateFlags() {
        return this.stateFlags;
    }

    // ------------------------------------------------------------------------
    // Event Listeners
    // ------------------------------------------------------------------------

    public void addLocationListener(EngineListener s) {
        this.locationListeners.add(s);
    }

    public void removeLocationListener(EngineListener s) {
        this.locationListeners.remove(s);
    }

    /**
     * Sets the source of beacon scans.
     *
     * @param beaconSource - the source of beacon scans
     */
    public void setBeaconSource(BeaconSource beaconSource) {
        this.beaconSource = beaconSource;
    }

    /**
     * Removes the beacon source.
     */
    public void clearBeaconSource() {
        this.stopBeaconScans();
        this.beaconSource = null;
    }

    public void addStatusListener(StatusListener s) {
        this.statusListeners.add(s);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    private void handleScan(Collection<?> rawScan, boolean isWifi) {
        if (this.state != EngineState.RUNNING) return;

        // signalVectors is a ring of 10 ScanSets, so a ScanSet handed to a buffer is refilled 10
        // scans later.
        this.vectorIndex = (this.vectorIndex + 1) % this.signalVectors.length;
        ScanSet vector = this.signalVectors[this.vectorIndex];
        fillScanSet(rawScan, vector);

        if (isWifi) {
            // Record the actual time between scans, and keep a moving average
            long interval = 0;
            // lastScanTime is 0 before the first scan succeeds, which would make the interval
            // meaningless, so only scans after that are timed.
            if (this.lastScanTime != 0) {
                interval = System.currentTimeMillis() - this.lastScanTime;
                if (this.scanIntervalAverage == 0) {
                    this.scanIntervalAverage = interval;
                } else {
                    // Exponential moving average with weight 0.2: average 4000 and a new interval
                    // of 5000 give 4200 (the 200 is truncated toward zero in the long).
                    this.scanIntervalAverage +=
                            0.2 * (interval - this.scanIntervalAverage);
                }
            }
            this.wifiBuffer.recordScan(rawScan, vector);

            this.wifiScanCount++;
            notifyScanTiming(interval, this.wifiScanCount, rawScan.size());
        } else {
            this.beaconBuffer.recordScan(rawScan, vector);
            this.beaconScanCount++;
            // Assumes beaconSource is set, because beacon scans only start when it is not null.
            notifyRecoveryTiming(this.beaconSource.getScanPeriod(), this.beaconScanCount,
                    rawScan.size());
        }
        updateFilters();

        // Reschedule the scan at the earliest possible time
        if (isWifi) {
            schedulePeriodicScan();
        }
    }

    private void onSteps(int stepChanges) {
        if (this.state != EngineState.RUNNING) return;
        stepCount += stepChanges;
        this.stepsSinceReset += stepChanges;
        updateFilters();

        // Request an early wifi scan while walking
        if (this.config.useWifi()) {
            long elapsed = System.currentTimeMillis() - this.lastScanTime;
            // Only scan if 3s since last scan and 1.5x scan interval elapsed
            if ((elapsed >= 3000) && (elapsed >= 1.5 * this.scanIntervalAverage)) {
                schedulePeriodicScan();
            }
        }
    }


    public void onScanTimeout(String reason) {
        // Run a filter update on the main thread
        this.handler.obtainMessage(MSG_FILTER).sendToTarget();
    }


    public void onFilterTick() {
        this.scanPaused = false;
        // Ignore for non-running
        if (this.state != EngineState.RUNNING) return;

        // ----- Filter steps
        boolean filterReset = false;
        if (!this.mainFilter.isInitialized()) {
            resetMainFilter();
            filterReset = true;
        }

        // ----- Process filter steps
        if (this.mainFilter.isInitialized()) {
            // Update multi frame spread moving average
            FilterEstimate filterEstimate = this.mainFilter.getStats();
            if (filterEstimate.scanSize > 0) {
                double logRssi = Math.log(filterEstimate.weightRatio);
                // First time?
                if ((Double.isNaN(this.smoothedLogRssiFast)) || (Double.isNaN(this.smoothedLogRssiSlow))) {
                    this.smoothedLogRssiFast = logRssi;
                    this.smoothedLogRssiSlow = logRssi;
                }
                this.smoothedLogRssiSlow += this.config.slowRssiAlpha * (logRssi - this.smoothedLogRssiSlow);
                this.smoothedLogRssiFast += this.config.fastRssiAlpha * (logRssi - this.smoothedLogRssiFast);
            }

            // Lost when the fast average of log mean weight rises more than lostThreshold above
            // the slow one; this is false while both are still NaN.
            boolean currentlyLost = (this.smoothedLogRssiFast - this.smoothedLogRssiSlow) > this.config.lostThreshold;

            // Handle recovery filter
            if (this.recoveryFilter != null) {
                // Past recoveryStepLimit steps the main filter takes over the recovery filter's
                // particles; then recovery is restarted if still lost, else discarded.
                if (this.stepsSinceReset > this.config.recoveryStepLimit) {
                    resetMainFilter();
                    filterReset = true;
                }
                if (filterReset) {
                    if (currentlyLost) {
                        resetRecoveryFilter();
                    } else {
                        stopRecoveryFilter();
                    }
                }
            } else {
                // recoveryMode 0 or below disables recovery filters entirely.
                if (currentlyLost && (this.config.recoveryMode > 0)) {
                    startRecoveryFilter();
                }
            }
        } else {
            if (hasMatchedAps(this.currentVector)) {
                this.notifyMessage(String.format("main filter reset, %d scans", this.currentVector.size));
                this.mainFilter.initialize(this.currentVector);
            }
        }

        // Update monitoring data
        if (this.recoveryFilter != null) {
            notifyEstimate(this.recoveryFilter.getName(), this.recoveryFilter.getStats());
        } else {
            notifyEstimate("recovery", null);
        }
        notifyEstimate(this.mainFilter.getName(), this.mainFilter.getStats());

        // remember the fix and time, could be null
        LatLng estimate = this.mainFilter == null ? null : this.mainFilter.getEstimate();
        if (estimate != null) {
            this.lastFix = new LocationFix(this.siteConfig.siteId, this.currentLevel, estimate.lat,
                    estimate.lng, this.mainFilter.getSpread());
            this.lastFixTime = System.currentTimeMillis();
            // push location to registered listeners
            notifyLocationChanged();
        }
    }

    // ------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------

    /**
     * Loads site data from JSON arrays, performed in a separate thread isolated
     * from the main thread
     */
    private void loadFromJson(JSONArray ids, JSONArray fingerprints, JSONArray filters) {
        // Checks
        if ((ids.length() == 0) || (ids.length() != fingerprints.length()) || (ids.length() != filters.length())) {
            this.state = EngineState.ERROR;
            this.errorCode = EngineError.INVALID_JSON_DATA;
            this.notifyStateChanged();
            return;
        }

        // Unpack data
        HashMap<Integer, JSONArray> fingerprintArrays = new HashMap<Integer, JSONArray>();
        HashMap<Integer, JSONArray> filterJsonArrays = new HashMap<Integer, JSONArray>();
        try {
            for (int i = 0; i < ids.length(); ++i) {
                int levelId = ids.getInt(i);
                fingerprintArrays.put(levelId, fingerprints.getJSONArray(i));
                // A null filter entry becomes an empty array
                if (filters.get(i) == JSONObject.NULL) {
                    filterJsonArrays.put(levelId, new JSONArray());
                } else {
                    filterJsonArrays.put(levelId, filters.getJSONArray(i));
                }
            }
        } catch (Exception x) {
            // An entry of the wrong type makes the whole data unusable
            this.state = EngineState.ERROR;
            this.errorCode = EngineError.INVALID_JSON_DATA;
            this.notifyStateChanged();
            return;
        }
        loadFingerprintsJson(fingerprintArrays, filterJsonArrays);

        // ready to go!
        this.state = EngineState.READY;
        this.notifyStateChanged();
    }

    /**
     * onDone call for pulling site data from server, also runs in a separate
     * thread. Put here for organization, to keep together the initial load
     * functions.
     */
    private void handleBundleResponse(HttpCallback callback) {
        IndoorsBundle bundle = null;
        Wire wire = new Wire();
        if (callback.isSuccess()) {
            try {
                // Will block the thread here until all data flushed and parsed
                bundle = wire.parseFrom(callback.body, IndoorsBundle.class);
            } catch (IOException x) {
                callback.error = x.getMessage();
                bundle = null;
            }
        }

        // Catch the parse and errors, check for problems
        if (bundle == null) {
            this.state = EngineState.ERROR;
            this.errorCode = EngineError.NETWORK_ERROR;
            if (callback.response != null) {
                switch (callback.response.getStatusLine().getStatusCode()) {
                case 400:
                    this.errorCode = EngineError.INVALID_REQUEST;
                    break;
                case 401:
                    this.errorCode = EngineError.INVALID_ACCOUNT;
                    break;
                case 404:
                    this.errorCode = EngineError.LEVEL_NOT_FOUND;
                    break;
                default:
                    break;

                }
            }

            this.notifyStateChanged();
            return;
        }

        // Passed initial error checks
        HashMap<Integer, IndoorsBundle.LevelBundle> levels = new HashMap<Integer, IndoorsBundle.LevelBundle>();
        // Bundles sharing a levelId overwrite each other, so duplicates lower the count checked
        // below.
        for (IndoorsBundle.LevelBundle b : bundle.levelBundle) {
            levels.put(b.levelId.intValue(), b);
        }

        // Make sure all levels found
        if (levels.size() != this.siteConfig.levelIds.size()) {
            this.state = EngineState.ERROR;
            this.errorCode = EngineError.MISSING_TRAINING;
            this.notifyStateChanged();
            return;
        }

        // load the entire blob; a level the models cannot use is no usable answer
        try {
            loadFingerprintsBundle(levels);
        } catch (IllegalArgumentException x) {
            this.state = EngineState.ERROR;
            this.errorCode = EngineError.NETWORK_ERROR;
            this.notifyStateChanged();
            return;
        }

        // ready to go!
        this.state = EngineState.READY;
        this.notifyStateChanged();
    }

    /**
     * Starts wifi and/or beacon scanning as configured
     */
    private void startSensors() {
        if (this.config.useWifi()) {
            this.startWifiScans();
        }
        if (this.config.useBeacons()) {
            this.startBeaconScans();
        }
    }

    private void startWifiScans() {
        if (this.wifiManager == null) {
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        // SCAN_RESULTS_AVAILABLE_ACTION delivers results to scanReceiver, which passes them to
        // handleScan on the main thread.
        this.context.registerReceiver(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.wifiScanCount = 0;
        this.lastScanTime = 0;
        schedulePeriodicScan();

        // Disconnecting is paired with reconnect in stopWifiScans when disconnectWifi is set.
        if (this.config.disconnectWifi) {
            // Disconnect from AP we're currently connected to
            wifiManager.disconnect();
        }
    }

    private void startBeaconScans() {
        if (this.beaconSource == null) return;
        this.beaconScanCount = 0;
        this.beaconSource.startScanning(new BeaconSource.BeaconCallback<Collection<Beacon>>() {

            @Override
            public void onBeaconsFound(Collection<Beacon> scans) {
                // Beacon results must come on the main thread, since handleScan changes state
                // shared with the handler.
                assertMainThread();
                LocationEngine.this.handleScan(scans, false);
            }
        });
    }

    private void stopSensors() {
        // Without a context there is no receiver registration to undo, so nothing is stopped.
        if (this.context == null) return;
        if (this.config.useWifi()) {
            this.stopWifiScans();
        }
        if (this.config.useBeacons()) {
            this.stopBeaconScans();
        }
    }

    private void stopWifiScans() {
        this.context.unregisterReceiver(this.scanReceiver);
        if (this.config.disconnectWifi) {
            // Return to the AP we were connected to
            wifiManager.reconnect();
        }
        this.lastScanTime = 0;
        this.wifiScanCount = 0;
    }

    private void stopBeaconScans() {
        if (this.beaconSource == null) return;
        this.beaconSource.stopScanning();
    }

    private void onPeriodicCheck() {
        // Ignore for non-running
        if (this.state != EngineState.RUNNING) return;

        long currentTime = System.currentTimeMillis();

        checkStationary();

        // If no fix came through for 4 seconds, force filter update
        if (currentTime - this.lastFixTime > 4000L) {
            updateFilters();
        }

        if (this.lastFixTime > 0) {
            // Notify the listener if a newer fix available or last notify
            // was more than 4 secs ago
            boolean hasNewFix = this.lastFixTime > this.lastListenerTime;
            // Re-sends the last fix every 4 s even if unchanged, so listeners keep getting
            // callbacks while the filter is quiet.
            boolean longTimeNoCallback = currentTime - this.lastListenerTime > 4000L;
            if (hasNewFix || longTimeNoCallback) {
                notifyLocationChanged();
            }
        }
    }

    private void checkStationary() {
        long currentTime = System.currentTimeMillis();

        // If no scans come through for a while, assume the
        // device is left somewhere
        long stationaryThreshold = 10000L;
        // With wifi on, the filter must run 60 s before stationary detection starts; with beacons
        // only, 10 s.
        if (this.config.useWifi())
            stationaryThreshold = 60000L;

        // Only track time elapsed after initial buffer fill, following
        // start of filter
        if (currentTime - this.filterStartTime > stationaryThreshold) {

            long wifiLastTime = this.wifiBuffer.getLastScanTime();
            long beaconLastTime = this.beaconBuffer.getLastScanTime();

            // Stationary needs both no wifi scan in 60 s and no beacon scan in 10 s; bit 2 then
            // makes updateFilters return early.
            boolean wifiTimeout = (currentTime - wifiLastTime) > 60000L;
            boolean beaconTimeout = (currentTime - beaconLastTime) > 10000L;
            if (wifiTimeout && beaconTimeout) {
                // Mark stationary so filter updates are skipped
                this.stateFlags |= 2L;
                this.lastFix = null;
                // lastFixTime is moved forward so onPeriodicCheck does not force filter updates
                // while stationary.
                this.lastFixTime = currentTime;
            } else {
                // May have entered the stationary state earlier, but
                // should be out of it now
                this.stateFlags &= ~2L;
            }
        }
    }

    private void updateFilters() {
        if (this.scanPaused) return;
        if ((this.stateFlags & 2L) != 0) return;

        // A result of 1 means the level changed
        switch (this.levelSelector.locate(this.stepCount, this.beaconBuffer, this.wifiBuffer)) {
        case 1:
            this.currentLevel = this.levelSelector.getCurrentLevel();
            // MIN_VALUE from the selector means no valid floor; bit 1 of stateFlags is set and the
            // fix dropped instead of building filters on a missing map.
            if (this.currentLevel != Integer.MIN_VALUE) {
                this.stateFlags &= ~1L; // remove bad floor flag if present.
                this.resetFilters();
            } else {
                this.stateFlags |= 1L;
                this.lastFix = null;
                this.lastFixTime = System.currentTimeMillis();
            }
            if (this.levelSelector.getScores().size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Integer levelId : this.levelSelector.getScores().keySet()) {
                    sb.append(String.format("%d: %.2f, ", levelId, this.levelSelector.getScores().get(levelId)));
                }
                this.notifyMessage(sb.toString());
            }
            break;

        default:
            break;
        }

        // If level has no valid Aps yet or BAD_FLOOR, do nothing
        if ((this.currentLevel == Integer.MIN_VALUE+1) || (this.currentLevel == Integer.MIN_VALUE)) return;

        // If either buffer has unused scans, merge them into the filter input
        boolean hasNewSamples = this.wifiBuffer.hasValidScans() || this.beaconBuffer.hasValidScans();

        // Run when enough steps were taken, or when there are new samples and
        // not too many updates without steps
        boolean runFilter = (this.stepCount >= this.config.minSteps) || (this.updateCount < this.config.maxIdleUpdates && hasNewSamples);

        if (runFilter) {
            // Merge the two sample sets between the beacon and wifi buffers.
            this.currentVector.clear();
            if (hasNewSamples) {
                ScanSet.merge(this.wifiBuffer.getUsableScans(), this.beaconBuffer.getUsableScans(),
                        this.currentVector, this.config.maxAps);
                // Matches the merged APs against the current level's map before the filter sees
                // them.
                this.fingerprintMaps.get(this.currentLevel).mapObservedAps(this.currentVector);
                this.wifiBuffer.markScansUsed();
                this.beaconBuffer.markScansUsed();
            }

            // Count filter updates without any steps
            this.updateCount += this.stepCount == 0 ? 1 : 0;

            double headingChange = getHeadingChange();

            // Filters run on a single worker thread, so updates are applied one at a time in
            // submission order.
            this.executor.execute(new ParticleFilter.FilterRunnable(this.mainFilter, this.recoveryFilter,
                    this.currentVector, this.stepCount, getMotionDistance(), headingChange));
            // The filter has taken the steps; until it runs they keep adding up.
            this.stepCount = 0;
        }
    }

    private void loadFingerprintsJson(HashMap<Integer, JSONArray> fingerprints, HashMap<Integer, JSONArray> filters) {
        this.fingerprintMaps = new HashMap<Integer, FingerprintModel>();
        this.knownBssids = new HashSet<String>();
        for (Integer levelId : fingerprints.keySet()) {
            FingerprintModel m = new FingerprintModel(fingerprints.get(levelId), filters.get(levelId), this.config);
            this.fingerprintMaps.put(levelId, m);
            this.knownBssids.addAll(m.getMacIndex().keySet());
        }
    }

    private void loadFingerprintsBundle(HashMap<Integer, IndoorsBundle.LevelBundle> bundles) {
        this.fingerprintMaps = new HashMap<Integer, FingerprintModel>();
        this.knownBssids = new HashSet<String>();
        for (Integer levelId : bundles.keySet()) {
            FingerprintModel m = new FingerprintModel(bundles.get(levelId), this.config);
            this.fingerprintMaps.put(levelId, m);
            this.knownBssids.addAll(m.getMacIndex().keySet());
        }
    }

    private void reloadFingerprints() {
        for (Integer key : this.fingerprintMaps.keySet()) {
            this.fingerprintMaps.get(key).setSettings(this.config);
        }
    }

    private void resetFilters() {
        // motionModel is never assigned in this class, so the main filter receives null here.
        this.mainFilter = new ParticleFilter("regular", this.config, this.fingerprintMaps.get(this.currentLevel),
                this.motionModel);
        this.recoveryFilter = null;
        this.smoothedLogRssiFast = this.smoothedLogRssiSlow = Double.NaN;
        this.updateCount = 0;
        this.stepCount = 0;
        this.lastHeading = 0;
    }

    /**
     * Loads the given wifi or iBeacon scan into the ScanSet passed as a
     * parameter
     *
     * @param rawScan - a list of ScanResult object or a list of Beacon object
     * @param vector - an object to load with scan
     */
    private void fillScanSet(Collection<?> rawScan, ScanSet vector) {
        // Fill along with RSSIs and removes the BSSID duplicates, then
        // transfers it from list to the optimized ScanSet
        this.bssidList.clear();
        this.rssiListSorted.clear();
        String bssid = "";
        int rssi = 0;
        for (Object scan : rawScan) {
            if (scan instanceof ScanResult) {
                ScanResult s = (ScanResult) scan;
                // Colons are stripped and letters upper-cased so ids match the keys in
                // knownBssids.
                bssid = s.BSSID.replace(":", "").toUpperCase();
                rssi = s.level;
            } else if (scan instanceof Beacon) {
                Beacon b = (Beacon) scan;
                bssid = this.beaconSource.getBeaconId(b).toUpperCase();
                rssi = b.getRssi();
            }
            // Skip any BSSID which did not also appear in training
            if (!this.knownBssids.contains(bssid)) continue;

            // Start tracking whether it should be inserted or is a
            // duplicate
            int insertPos = -1;
            boolean isDuplicate = false;

            // Search previously entered signals for a spot in order,
            // signal in descending order
            for (int i = 0; i < this.rssiListSorted.size(); ++i) {
                // Keep track of the first insert point
                if ((insertPos == -1) && (rssi >= this.rssiListSorted.get(i).intValue())) {
                    insertPos = i;
                }

                // If a gap of 10db or less and 10 or more matching chars,
                // it is a duplicate and is not inserted
                if ((matchingCharCount(bssid, this.bssidList.get(i)) >= 10)
                        && ((Math.abs(rssi - this.rssiListSorted.get(i)) <= 10))) {
                    isDuplicate = true;
                    break;
                }
            }

            if (insertPos == -1) {
                insertPos = this.rssiListSorted.size();
            }

            if (!isDuplicate) {
                this.rssiListSorted.add(insertPos, rssi);
                this.bssidList.add(insertPos, bssid);
            }
        }

        int keepTo = 0;
        // Keeps the leading entries while maxAps is unset, the count is under maxAps, or the RSSI
        // is at least minRssi, and stops at the first entry past maxAps that is below minRssi.
        // Example: maxAps 3, minRssi -85, RSSIs -40,-60,-70,-80,-90 keeps four.
        while ((keepTo < this.rssiListSorted.size())
                && ((this.config.maxAps <= 0) || (keepTo < this.config.maxAps)
                || !(this.rssiListSorted.get(keepTo) < this.config.minRssi))) {
            keepTo++;
        }

        vector.load(this.bssidList, this.rssiListSorted, keepTo);
    }

    private int matchingCharCount(String s1, String s2) {
        int matches = 0;
        // Compares only up to the shorter length, position by position; "AABBCC" and "AABBCD" give
        // 5.
        int length = Math.min(s1.length(), s2.length());
        for (int i = 0; i < length; ++i) {
            matches += (s1.charAt(i) == s2.charAt(i) ? 1 : 0);
        }
        return matches;
    }

    private void schedulePeriodicScan() {
        // Delay by the scan interval if the last scan started recently
        long currentTime = System.currentTimeMillis();
        long delay = 0;
        // A scan started within scanInterval pushes the next one a full scanInterval out rather
        // than the remaining time; otherwise it runs at once.
        if (currentTime - this.lastScanTime < this.config.scanInterval) {
            delay = this.config.scanInterval;
        }
        // scanRunnable only sets lastScanTime when startScan returns true, so a refused scan
        // leaves the old time in place.
        this.handler.postDelayed(this.scanRunnable, delay);
    }

    private double getMotionDistance() {
        // Returns the orientation azimuth, which is passed to the filter as the motion distance.
        return this.motionSensors.getAzimuth();
    }

    private double getHeadingChange() {
        double currentHeading = this.motionSensors.getGyroHeading();
        // lastHeading is 0 after resetFilters, so the first change after a reset is the full gyro
        // heading.
        double headingChange = GeoUtils.angleDifference(currentHeading, this.lastHeading);
        this.lastHeading = currentHeading;
        return headingChange;
    }

    /**
     * Creates a recovery filter on the current level's fingerprint map.
     * If an existing recovery filter was running, will stop it first.
     */
    private void startRecoveryFilter() {
        if (this.recoveryFilter != null) {
            this.stopRecoveryFilter();
        }
        // Built with no motion model, unlike the main filter.
        this.recoveryFilter = new ParticleFilter("recovery", this.config,
                this.fingerprintMaps.get(this.currentLevel), null);
        resetRecoveryFilter();
        this.notifyMessage("Recovery filter instantiated");
    }

    /**
     * Discards the recovery filter.
     */
    private void stopRecoveryFilter() {
        if (this.recoveryFilter != null) {
            this.recoveryFilter = null;
        }
    }

    /**
     * Resets the recovery filter.
     */
    private void resetRecoveryFilter() {
        // The recovery filter is seeded only once some observed AP is in the current level's map;
        // stepsSinceReset is cleared only then.
        if (this.recoveryFilter != null && hasMatchedAps(this.currentVector)) {
            this.recoveryFilter.initialize(this.currentVector);
            this.stepsSinceReset = 0;
        }
    }

    /**
     * Resets the main filter from the recovery filter, if there is one.
     */
    private void resetMainFilter() {
        if (this.recoveryFilter == null) return;
        // The main filter is reset only from an existing recovery filter; with none this does
        // nothing.
        this.mainFilter.absorb(this.recoveryFilter);
        this.stepsSinceReset = 0;
    }

    private void notifyStateChanged() {
        this.handler.obtainMessage(MSG_STATE).sendToTarget();
    }

    private void notifyLocationChanged() {
        this.assertMainThread();
        this.lastListenerTime = System.currentTimeMillis();
        for (EngineListener l : this.locationListeners) {
            l.onLocation(this.lastFix);
        }
    }

    private void notifyEstimate(String descr, FilterEstimate estimate) {
        this.assertMainThread();
        for (StatusListener l : this.statusListeners) {
            l.onEstimate(descr, estimate);
        }
    }

    private void notifyMessage(String message) {
        this.assertMainThread();
        for (StatusListener l : this.statusListeners) {
            l.onMessage(message);
        }
    }

    private void notifyScanTiming(long interval, int scanCount, int numAps) {
        this.assertMainThread();
        for (StatusListener l : this.statusListeners) {
            l.onScanTiming(interval, scanCount, numAps);
        }
    }

    private void notifyRecoveryTiming(long interval, int count, int numAps) {
        this.assertMainThread();
        for (StatusListener l : this.statusListeners) {
            l.onRecoveryTiming(interval, count, numAps);
        }
    }

    // Internal handling using the message passing

    private static final int MSG_STATE = 1;
    private static final int MSG_FILTER = 2;
    private static final int MSG_PERIODIC = 3;

    private void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_STATE: {
            // State changes are posted here from any thread and delivered
            // to listeners on the main thread
            for (EngineListener listener : this.locationListeners) {
                listener.onStateChanged(this.state);
            }
            break;
        }
        case MSG_FILTER: {
            // Process new location estimate, notify listeners
            onFilterTick();
            break;
        }
        case MSG_PERIODIC: {
            onPeriodicCheck();
            break;
        }
        }
    }

    private void assertMainThread() {
        // Listeners and filter state are only touched on the main thread; calling these helpers
        // from elsewhere throws AssertionError.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new AssertionError("Not on main thread");
    }

    /**
     * Checks for any matches in between the current ScanSets and the wifiMap
     * for the current level. This is used for determining if the recovery or
     * main filter should be reset.
     */
    boolean hasMatchedAps(ScanSet masterScanSet) {
        // MIN_VALUE+1 means no level chosen yet and MIN_VALUE means no valid level; neither has a
        // fingerprint map to match against.
        if ((this.currentLevel == Integer.MIN_VALUE+1) || (this.currentLevel == Integer.MIN_VALUE)) return false;
        // Overwrites currentVector, so any merged input the caller built there is replaced by the
        // last valid scans; the masterScanSet argument is not read.
        this.currentVector.clear(); // Use the class currentScanSet to be safe
        ScanSet.merge(this.wifiBuffer.getLastValidScans(), this.beaconBuffer.getLastValidScans(), this.currentVector, this.config.maxAps);
        this.fingerprintMaps.get(this.currentLevel).mapObservedAps(this.currentVector);
        for (int i = 0; i < this.currentVector.getSize(); i++) {
            // A flag of -1 marks an observed AP with no entry in this level's fingerprint map; any
            // other flag counts as a match.
            if (this.currentVector.flags[i] != -1) return true;
        }
        return false;
    }
}
