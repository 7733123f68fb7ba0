/*
 * Gathers radio fingerprints from the serving and neighboring cells, the latest WiFi scan and BLE
 * beacons ranged through the AltBeacon library, and renders them as semicolon-joined SignalSample
 * records. A PhoneStateListener set up in the constructor keeps servingCellDbm current, and
 * CurrentCellReader attaches it to GSM and CDMA readings. startWifiScan keeps a broadcast receiver
 * registered that refreshes scanResults and lastWifiScanTime, which getAllScanString reads through
 * cachedWifiString. startBeaconScan binds this object to the BeaconManager as its BeaconConsumer
 * and ranges a region with no identifiers. Both scan paths update a smoothed interval and counters
 * that reach an optional StatsListener on the main thread while running is set.
 */
package com.talrino.android.zalsalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import com.zalsalin.indoors.fingerprints.BeaconSource;

public class ZalsalinSignalScanner implements BeaconConsumer, BeaconSource {

	private Context context = null;
	private PhoneStateListener signalListener = null;
	private WifiManager wifiManager = null;
	private BroadcastReceiver scanReceiver = null;
	private List<SignalSample> scanResults = null;
	private Handler handler = null;
	private Runnable timeoutRunnable = null;
	private long lastWifiScanTime = 0;
	private long lastBeaconScanTime = 0;
	/**
	 * Serving-cell strength in dBm, or 99 for unknown, in which case SignalSample leaves it out of
	 * the record; only the listener registered in the constructor updates it.
	 */
	private int servingCellDbm = 99;
	/**
	 * Milliseconds startWifiScan waits for a results broadcast before reporting error 1.
	 */
	private int scanTimeoutMs = 10000;
	private int wifiScanDelta;
	private int wifiScanCount;
	private int wifiResultCount;
	private int beaconScanDelta;
	private int beaconScanCount;
	private int beaconResultCount;
	private long wifiAverageInterval;
	private long beaconAverageInterval;
	
	private BeaconManager beaconManager = null;
	/**
	 * Null identifiers make this region match every beacon the registered parsers decode.
	 */
	private Region beaconRegion = new Region("zalsalin", null, null, null);
	/**
	 * Set when ranging could not start before the beacon service connected, so that
	 * onBeaconServiceConnect retries it.
	 */
	private boolean rangingPending = false;
	/**
	 * Records whether bindService succeeded, so unbindService only unbinds a live connection.
	 */
	private boolean serviceBound = false; 
	

	
	
	
	
	//ANDROID BEACON LIBRARY STUFF
	public static enum IBeaconStatus {
		/**
		 * Negative codes describe why beacon scanning is unavailable or may be degraded; only
		 * IBEACON_OK and IBEACON_BT_WIFI_DISRUPTION_POSSIBLE let startBeaconScan proceed.
		 */
		IBEACON_BT_WIFI_DISRUPTION_POSSIBLE(-4),
		IBEACON_BT_UNDEFINED(-3),
		IBEACON_BT_DISABLED(-2),
		IBEACON_BTLE_NOT_AVAILABLE(-1),
		IBEACON_OK(0);
		private int code;
		public int getCode() {
		    return this.code;
		}  
		
		IBeaconStatus(int code) {
			this.code = code;
		}
		
	};
	
	
	
	/**
	 * Snapshot of the WiFi and beacon counters handed to StatsListener; the delta fields carry the
	 * smoothed scan interval in milliseconds.
	 */
	class ScanStats {
		public int beaconCount;
		public int beaconDelta;
		public int beaconResults;
		public int wifiCount;
		public int wifiDelta;
		public int wifiResults;
	}
	
	
	public interface StatsListener {
		public void onStats(ScanStats data);
	}
	
	private StatsListener statsListener = null;
	private boolean running = false;
	
	
	private void notifyStatsListener() {
		// The snapshot is built inside the posted runnable, so it holds the counters as they are
		// when the main thread runs it, not as they were when this method was called.
		if (statsListener != null && running) {
			new Handler(context.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
			        ScanStats data = new ScanStats();
			        data.beaconCount = beaconScanCount;
			        data.beaconDelta = beaconScanDelta;
			        data.beaconResults = beaconResultCount;
			        data.wifiCount = wifiScanCount;
			        data.wifiDelta = wifiScanDelta;
			        data.wifiResults = wifiResultCount;
			        statsListener.onStats(data);
			    }
			});
			
		}
	}
	
	/**
	 * Resets all six counters whichever value is passed; the smoothed intervals keep their values.
	 */
	public void setRunning(boolean param) {
		running = param;
		wifiScanCount = 0;
		wifiResultCount = 0;
		wifiScanDelta = 0;
		beaconScanCount = 0;
		beaconResultCount = 0;
		beaconScanDelta = 0;
	}
	
	private void recordWifiScan(long interval, int count, int results) {
		// The long interval is narrowed to int to fit ScanStats.
		wifiScanDelta = (int)interval;
		wifiResultCount = results;
		wifiScanCount = count;
		notifyStatsListener();
	}
	
	public void recordBeaconScan(long interval, int count, int results) {
		beaconScanDelta = (int)interval;
		beaconResultCount = results;
		beaconScanCount = count;
		notifyStatsListener();
	}
	
	public ZalsalinSignalScanner(Context context, StatsListener statsListener) {
		this.context = context;
		this.statsListener = statsListener;
		signalListener = new PhoneStateListener() {
			
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				if (signalStrength.isGsm()) {
					int rawStrength = signalStrength.getGsmSignalStrength();
					// GSM strength arrives on the 0..31 scale with 99 for unknown. The value 99 is
					// kept as is, and any other value maps to 2*raw-113, so a raw 20 gives -73
					// dBm.
					if (rawStrength == 99) {
						servingCellDbm = rawStrength;
					} else {
						servingCellDbm = (2 * rawStrength - 113);
					}
				} else {	
					// CDMA readings already come in dBm and are stored unchanged.
					servingCellDbm = signalStrength.getCdmaDbm();
				}
			}
		};
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Requires the telephony service; no method in this class unregisters the listener, so it
		// stays active for the scanner's lifetime.
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	private String cachedWifiString() {
		// Returns null when there are no results or when the last scan stamp is more than two
		// minutes (120000 ms) from now in either direction. Because startWifiScan also stamps
		// lastWifiScanTime when it starts, a scan in progress keeps the previous results counted
		// as fresh.
		int tooOld = 2 * 60 * 1000;
		if (scanResults == null || scanResults.size() == 0 || Math.abs(System.currentTimeMillis() - lastWifiScanTime) > tooOld) {
			return null;
		}
		StringBuilder b = new StringBuilder();

		for (SignalSample scan : scanResults) {
			b.append(scan.toString() + ";");
		}
		// Drops the trailing separator.
		if (b.length() > 0) {
			b.deleteCharAt(b.length() - 1);
		}
		return b.toString();
		
	}

	public long getBeaconAverageInterval() {
		return this.beaconAverageInterval;
	}
	
	public SignalSample getCellReading() {
		// Each call queries the telephony service anew; nothing is cached.
		CurrentCellReader current = new CurrentCellReader(context);
		return current.getReading();
	}
	
	public List<SignalSample> getNeighboringCells() {
		NeighboringCellScanner neighborScanner = new NeighboringCellScanner(context);
		return neighborScanner.getCells();
	}

	public void disconnectWifi() {
		if (wifiManager != null) {
			wifiManager.disconnect();
		}
	}

	public void reconnectWifi() {
		if (wifiManager != null) {
			wifiManager.reconnect();
		}
	}

	// Exponential moving average of the time elapsed since the last scan
	private static long smoothInterval(long last, long average) {
		// Example: with an average of 1000 ms and 2000 ms since the last scan, the result is 1000
		// + 0.2 * 1000 = 1200. A zero average takes the raw interval, and a zero last stamp yields
		// 0.
		double coeff = 0.2;
		if (last != 0) {
			long interval = System.currentTimeMillis() - last;
			if (average == 0) {
				average = interval;
			} else {
				average = (long) (average + coeff * (interval - average));
			}
			return average;
		} else {
			return 0;
		}
	}
	
	public void stopWifiScan() {
		// Clearing the field means a repeated call does not unregister the receiver twice; the
		// handler itself is kept.
		if (scanReceiver != null) {
			 context.unregisterReceiver(scanReceiver);
			 scanReceiver = null;
		 }	
		
		 if (handler != null) {
			 handler.removeCallbacks(timeoutRunnable);
		 }
		 
	}
	
	public void startWifiScan(final ResultCallback<Void, Integer> callback) {
		
		// The handler binds to the calling thread's Looper, so this method must be called from a
		// thread that has one.
		handler = new Handler();
		
		timeoutRunnable = new Runnable() {
			 @Override
			 public void run() {
				 // Fires only if no broadcast cancels it within scanTimeoutMs; it reports error 1
				 // and leaves the receiver registered.
				 callback.onError(1);
			 }
		 };
		 
		 // Stamping now means the first broadcast's interval is measured from the scan request.
		 lastWifiScanTime = System.currentTimeMillis();
		 
		 scanReceiver = new BroadcastReceiver() {
			 public void onReceive(Context c, Intent intent) {
				 // Measures from the previous stamp before overwriting it. The receiver stays
				 // registered after this, so later system scan broadcasts also land here until
				 // stopWifiScan is called.
				 wifiAverageInterval = smoothInterval(lastWifiScanTime, wifiAverageInterval);
				 lastWifiScanTime = System.currentTimeMillis();
			     recordWifiScan(wifiAverageInterval, ++wifiScanCount, (wifiManager.getScanResults() != null ? wifiManager.getScanResults().size() : 0));
				 // Each broadcast replaces the list, so cachedWifiString sees only the latest
				 // scan; frequency is recorded as 0.
				 scanResults = new ArrayList<SignalSample>();
				 lastWifiScanTime = System.currentTimeMillis();
				 
				 handler.removeCallbacks(timeoutRunnable);

				 List<ScanResult> newScanResults = wifiManager.getScanResults();
				 if (newScanResults != null) {
					 for (ScanResult scan : newScanResults) {
						 scanResults.add(new SignalSample(scan.BSSID, 0, scan.level));
					 }
				 }

				 // Results are not passed on; callers read them through getAllScanString.
				 callback.onResult(null);

			 }
		 };
		 
		 // Registering before startScan keeps a fast results broadcast from being missed.
		 context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		 // Error 0 covers WiFi not being enabled, a refused scan request or a failed timeout post;
		 // stopWifiScan then unregisters the receiver.
		 if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiManager.startScan() && handler.postDelayed(timeoutRunnable, scanTimeoutMs)) {
			 //ok so far
		 } else {
			 stopWifiScan();
			 callback.onError(0);
		 }


	}
	
	public String getCellSummary() {
		// The serving cell comes first, then the neighbors, joined by semicolons, for example
		// 1,262,1,100,200,-73;1,262,1,100,201,-85. The result is null when neither yields
		// anything.
		String result = null;
		SignalSample currentCell = getCellReading();
		List<SignalSample> neighborCells = getNeighboringCells();

		if (currentCell != null) {
			result = currentCell.toString();
		}

		if (neighborCells != null) {
			for (SignalSample sample : neighborCells) {
				if (result == null) {
					result = sample.toString();
				} else {
					result = result + ";" + sample.toString();
				}
			}
		}
		
		return result;

	}
	
	public String getAllScanString() {
		// Cell records precede WiFi records; either part may be missing, and null comes back only
		// when both are.
		String allScans = getCellSummary();
		
		
		String wifiScans = cachedWifiString();
		
		if (wifiScans != null) {
			if (allScans == null) {
				allScans = wifiScans;
			} else {
				allScans = allScans + ";" + wifiScans;
			}
		}
		return allScans;
	}
	
	
	public String beaconKey(Beacon beacon) throws NoSuchAlgorithmException {
			// Hashes the uppercased first identifier, the second and third identifiers as integers
			// and a fixed suffix with MD5. It renders the digest in base 36 and keeps 11
			// characters after an i prefix, giving a 12-character id that is the same for every
			// sighting of one beacon.
			StringBuilder uid = new StringBuilder();
			uid.append("i");
			String key = String.format("%s%d%dwxyz", beacon.getId1().toString().toUpperCase(), beacon.getId2().toInt(), beacon.getId3().toInt());
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			String fullString = new BigInteger(1,digest).toString(36);
			uid.append(fullString.substring(0, 11));
			return uid.toString();

	}
	
	public String beaconSummary(Collection<Beacon> beacons) {
		// Null or empty input gives null, but if every beacon's key fails, the result is an empty
		// string.
		if (beacons == null || beacons.size() == 0) {
			return null;
		}
		
		HashMap<String, ArrayList<Integer>> keyMap = new HashMap<String, ArrayList<Integer>>();

		
		for (Beacon beacon : beacons) {
			try {
				// A beacon whose key cannot be built is skipped silently.
				String key = beaconKey(beacon);
				ArrayList<Integer> rssis;
				if (keyMap.containsKey(key)) {
					rssis = keyMap.get(key);
					if (rssis == null) {
						rssis = new ArrayList<Integer>();
					}
				} else {
					rssis = new ArrayList<Integer>();
				}
				rssis.add(beacon.getRssi());
				keyMap.put(key, rssis);
			} catch (Exception e) {
				
			}
			
			
		}
		
		StringBuilder b = new StringBuilder();
		// Each key becomes a WiFi-kind record with the key as bssid, the integer mean RSSI and
		// frequency 0. For example, readings -70 and -75 sum to -145 and divide to -72, giving
		// 0,key,-72,0. HashMap iteration order decides the record order.
		for (String key : keyMap.keySet()) {
			int average = 0;
			for (Integer sample : keyMap.get(key)) {
				average += sample;
			}
			average = average / keyMap.get(key).size();
			SignalSample sample = new SignalSample(key, 0, average);
			b.append(sample.toString() + ";");
		}
		
		if (b.length() > 0) {
			b.deleteCharAt(b.length() - 1);
		}
		return b.toString();
	}
	
	
	//BEACON SCANNING LOGIC
	
	public IBeaconStatus getBeaconStatus() {
		  // BLE scanning needs API level 18 or later.
		  if  (android.os.Build.VERSION.SDK_INT < 18) {
			  return IBeaconStatus.IBEACON_BTLE_NOT_AVAILABLE;
		  }
		  IBeaconStatus status = IBeaconStatus.IBEACON_OK;
		  // The listed device models get a warning status, which a failed availability check below
		  // still overrides.
		  if (Build.MODEL.equals("Nexus 4") || Build.MODEL.equals("Nexus 7") || Build.MODEL.startsWith("XT102") || Build.MODEL.startsWith("XT103") || Build.MODEL.startsWith("XT104") || Build.MODEL.startsWith("XT105") || Build.MODEL.startsWith("XT106")) {
			  status = IBeaconStatus.IBEACON_BT_WIFI_DISRUPTION_POSSIBLE;
		  } 
		  // A RuntimeException from the availability check is read as no BLE support.
		  try {
			  BeaconManager manager = BeaconManager.getInstanceForApplication(context);
			  if (!manager.checkAvailability()) {
				  return IBeaconStatus.IBEACON_BT_DISABLED;
			  }
		  } catch (RuntimeException e) {
			  return IBeaconStatus.IBEACON_BTLE_NOT_AVAILABLE;
		  }
		  return status;
	  }
	
	
	
	
	public boolean startBeaconScan(final ResultCallback<Collection<Beacon>, Integer> callback) {
		 // Returns false without touching the BeaconManager when BLE is missing or Bluetooth is
		 // off.
		 if (getBeaconStatus() != IBeaconStatus.IBEACON_OK && getBeaconStatus() != IBeaconStatus.IBEACON_BT_WIFI_DISRUPTION_POSSIBLE) {
			  return false;
		  }	
		
		  beaconManager = BeaconManager.getInstanceForApplication(context);
		  // Adds a layout with three identifiers and a power field to the manager's parser list.
		  beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		  // Binding goes through this object's bindService, and onBeaconServiceConnect follows
		  // once the service is up.
		  beaconManager.bind(this);
		  BeaconManager.setDebug(false);
		  lastBeaconScanTime = System.currentTimeMillis();
		  beaconManager.setRangeNotifier(new RangeNotifier(){
			    @Override
			    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
			    	// Each ranging cycle updates the smoothed interval, measured from the last
			    	// cycle or, for the first cycle, from the start. It then reports the counts
			    	// before handing the beacons on.
			    	beaconAverageInterval = smoothInterval(lastBeaconScanTime, beaconAverageInterval);
					lastBeaconScanTime = System.currentTimeMillis();
					
					recordBeaconScan(beaconAverageInterval, ++beaconScanCount, beacons.size());
			        if (callback != null) {
			        	callback.onResult(beacons);
			        }
			    }

			    
		  });
		  // A RemoteException here defers ranging to onBeaconServiceConnect; true is returned
		  // either way.
		  try {
			  beaconManager.startRangingBeaconsInRegion(beaconRegion);
		  } catch (RemoteException e) {
			  //we'll try again later
			  rangingPending = true;
		  }
		  
		  return true;
	  }
	  
	  public boolean stopBeaconScan() {
		  // On API levels below 18 nothing was started, so it returns false.
		  if  (android.os.Build.VERSION.SDK_INT < 18) {
			  return false;
		  }
		  // Cleared first so that a service connection arriving after stop does not start ranging.
		  rangingPending = false;
		  if (beaconManager != null) {
			  try {
				  beaconManager.stopRangingBeaconsInRegion(beaconRegion);
			  } catch (RemoteException e) {
				  
			  }
			  if (beaconManager.isBound(this)) {
				  beaconManager.unbind(this); 
			  }
			  // Dropping the manager makes the next startBeaconScan fetch it again.
			  beaconManager = null;
		  }
		  return true;
	  }
	  
	  @Override
	  public void onBeaconServiceConnect() {
		  // Runs the ranging request that startBeaconScan had to defer; a second failure is
		  // ignored.
		  if (rangingPending) {
			  rangingPending = false;
			  try {
				  beaconManager.startRangingBeaconsInRegion(beaconRegion);
			  } catch (RemoteException e) {
				  
			  }
		  }
	  }
	  
	  @Override
	  public Context getApplicationContext() {
		  // This method and the two below form the BeaconConsumer contract through which
		  // BeaconManager binds to its service using this scanner's context.
		  return this.context.getApplicationContext();
	  }
	  
	  @Override
	  public void unbindService(ServiceConnection connection) {
		  if (serviceBound) {
			  context.unbindService(connection);
			  serviceBound = false;
		  }
	  }

	  @Override
	  public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		  // The outcome is remembered for unbindService.
		  serviceBound = context.bindService(intent, connection, mode);
		  return serviceBound;
	  }
	  

	  // BeaconSource: the engine's beacon scans run through this scanner's own methods.

	  @Override
	  public void startScanning(final BeaconCallback<Collection<Beacon>> callback) {
		  // Errors are dropped and startBeaconScan's false result is ignored, so when BLE is
		  // unavailable the callback is simply never called.
		  startBeaconScan(new ResultCallback<Collection<Beacon>, Integer>() {
			  @Override
			  public void onResult(Collection<Beacon> beacons) {
				  callback.onBeaconsFound(beacons);
			  }

			  @Override
			  public void onError(Integer error) {
			  }
		  });
	  }

	  @Override
	  public void stopScanning() {
		  stopBeaconScan();
	  }

	  @Override
	  public long getScanPeriod() {
		  // Smoothed ranging interval in milliseconds; it is 0 until the first cycle arrives.
		  return getBeaconAverageInterval();
	  }

	  @Override
	  public String getBeaconId(Beacon beacon) {
		  // A missing MD5 algorithm is rethrown unchecked, so callers of getBeaconId see no
		  // checked exception.
		  try {
			  return beaconKey(beacon);
		  } catch (NoSuchAlgorithmException e) {
			  throw new IllegalStateException(e);
		  }
	  }

	/**
	 * Lists neighboring GSM cells on EDGE or GPRS as GSM-kind samples; the list stays empty on
	 * non-GSM phones or when the platform reports no neighbors.
	 */
	public class NeighboringCellScanner {

		private List<SignalSample> cells = new ArrayList<SignalSample>();

		public NeighboringCellScanner(Context context) {

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			List<NeighboringCellInfo> neighborCellInfos = telephonyManager.getNeighboringCellInfo();

			if (neighborCellInfos == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
				return;
			}

			for (NeighboringCellInfo nci : neighborCellInfos) {
				if (nci.getNetworkType() != TelephonyManager.NETWORK_TYPE_EDGE && nci.getNetworkType() != TelephonyManager.NETWORK_TYPE_GPRS) {
					continue;
				}
				// The operator code is split after three digits, so 26201 gives MCC 262 and MNC 1;
				// a short or non-numeric code skips the cell.
				String networkOperator = telephonyManager.getNetworkOperator();
				if (networkOperator == null) {
					continue;
				}
				int mcc, mnc;
				try {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3));
				} catch (Exception e) {
					continue;
				}

				int cid = nci.getCid();
				int lac = nci.getLac();
				int rawStrength = nci.getRssi();
				int dbm = rawStrength;
				// EDGE and GPRS both report on the 0..31 GSM scale; 99 stays the unknown marker.
				if (rawStrength != 99) {
					dbm = (2 * rawStrength - 113);
				}

				cells.add(new SignalSample(mcc, mnc, lac, cid, dbm));
			}

		}

		public List<SignalSample> getCells() {
			return this.cells;
		}

	}
	
	/**
	 * Finds the serving cell: a GSM or CDMA location stamped with servingCellDbm. On API 17 or
	 * later, any registered LTE cell from getAllCellInfo replaces it, with the last one listed
	 * winning. The reading stays null when nothing is found, and being an inner class lets it read
	 * servingCellDbm.
	 */
	public class CurrentCellReader {
		private SignalSample reading = null;
		
		
		public SignalSample getReading() {
			return this.reading;
		}
		
		public CurrentCellReader(Context context) {
			
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int type = telephonyManager.getPhoneType();
			
			switch (type) {
			case TelephonyManager.PHONE_TYPE_GSM:
				GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
				if (cellLocation == null) {
					break;
				}

				String networkOperator = telephonyManager.getNetworkOperator();
				if (networkOperator == null) {
					break;
				}

				int mcc, mnc;
				try {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3));
				} catch (Exception e) {
					break;
				}
				
				int cid = cellLocation.getCid();
				
				int lac = cellLocation.getLac();
				
				reading = new SignalSample(mcc, mnc, lac, cid, servingCellDbm);
				
				break;
			
			case TelephonyManager.PHONE_TYPE_CDMA:
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
				if (cdmaCellLocation == null) {
					break;
				}
				
				int networkId = cdmaCellLocation.getNetworkId();
				int systemId = cdmaCellLocation.getSystemId();
				int baseStationId = cdmaCellLocation.getBaseStationId();
				reading = new SignalSample(networkId, systemId, baseStationId, servingCellDbm);
				
				break;
			}
			
			if (Build.VERSION.SDK_INT >= 17) {
				List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
				// A null cell-info list keeps the GSM or CDMA reading.
				if (cellInfos == null) {
					return;
				}
				for (CellInfo info : cellInfos) {
					if (info instanceof CellInfoLte && info.isRegistered()) {
						CellInfoLte cellInfo = (CellInfoLte) info;
						reading = new SignalSample(cellInfo.getCellIdentity().getMcc(), cellInfo.getCellIdentity().getMnc(), cellInfo.getCellIdentity().getCi(), cellInfo.getCellIdentity().getPci(), cellInfo.getCellIdentity().getTac(), cellInfo.getCellSignalStrength().getDbm());
					}
				}
			}
			
			
			
		}
	}

}
