/*
 * Checks the beacon side of the signal scanner against the AltBeacon library under Robolectric. It
 * covers the status the scanner reports when Bluetooth is missing or off, and checks that ranged
 * beacons reach the scan callback and the stats only between start and stop. Ranging is simulated
 * by calling the library's range notifiers directly, so no Bluetooth is involved.
 */
package com.talrino.android.zalsalin;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZalsalinBeaconScanTest {

    /** What an app's merged manifest does: the library's service is declared. */
    public static void declareBeaconService() {
        // With the manifest check off, the library accepts a build whose manifest does not declare
        // its service.
        BeaconManager.setManifestCheckingDisabled(true);
    }

    /** Hands the beacons to the range notifiers of each ranged region, as the library's service does. */
    public static void range(Context context, Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        // Every notifier gets the beacons once for each ranged region. With no region ranged, as
        // after stopBeaconScan, nothing is delivered.
        for (Region region : manager.getRangedRegions()) {
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
            }
        }
        // Drains the main looper so that anything posted while the ranging was handled has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rangedBeaconsReachTheCallbackAndTheStatsWhileScanning() {
        Application context = RuntimeEnvironment.getApplication();
        declareBeaconService();
        List<ZalsalinSignalScanner.ScanStats> stats = new ArrayList<ZalsalinSignalScanner.ScanStats>();
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, stats::add);
        List<Collection<Beacon>> found = new ArrayList<Collection<Beacon>>();
        ResultCallback<Collection<Beacon>, Integer> callback = new ResultCallback<Collection<Beacon>, Integer>() {
            @Override
            public void onResult(Collection<Beacon> beacons) {
                found.add(beacons);
            }

            @Override
            public void onError(Integer error) {
            }
        };

        // Each status check below changes one condition: first BLE is missing, then the adapter is
        // off, then both are present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(ZalsalinSignalScanner.IBeaconStatus.IBEACON_BTLE_NOT_AVAILABLE, scanner.getBeaconStatus());
        assertTrue(!scanner.startBeaconScan(callback));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        assertEquals(ZalsalinSignalScanner.IBeaconStatus.IBEACON_BT_DISABLED, scanner.getBeaconStatus());
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertEquals(ZalsalinSignalScanner.IBeaconStatus.IBEACON_OK, scanner.getBeaconStatus());

        // Marks the scanner running and then starts the scan. With BLE present and the adapter on,
        // the start succeeds.
        scanner.setRunning(true);
        assertTrue(scanner.startBeaconScan(callback));
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setRssi(-65).build();
        range(context, beacon);

        assertEquals(1, found.size());
        assertEquals(beacon, found.get(0).iterator().next());
        // One ranging gives one scan (beaconCount 1) holding one beacon (beaconResults 1).
        assertEquals(1, stats.get(0).beaconCount);
        assertEquals(1, stats.get(0).beaconResults);
        assertTrue(scanner.stopBeaconScan());
        // After stopping, a second ranging must not reach the callback, so found still holds one
        // batch.
        range(context, beacon);
        assertEquals(1, found.size());
    }
}
