/*
 * Checks the signal scanner's text summaries and its wifi scan flow under Robolectric. Cell
 * summaries are tested for GSM with neighbours, for CDMA and for a registered LTE cell. Wifi is
 * tested for the callback, scan string and stats, and for its failures, and beacons for their keys
 * and averaged summaries. Samples are comma-separated with a leading type (0 wifi, 1 GSM, 3 CDMA,
 * 6 LTE), and summaries join them with semicolons.
 */
package com.talrino.android.zalsalin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zalsalin.indoors.TestSite;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZalsalinSignalScannerTest.ShadowNeighbours.class)
public class ZalsalinSignalScannerTest {

    /** Robolectric's TelephonyManager has no neighbour setter: this one method is shadowed. */
    @Implements(TelephonyManager.class)
    public static class ShadowNeighbours extends ShadowTelephonyManager {
        /**
         * Static, so it outlives each test. setUp clears it to null before every test.
         */
        static List<NeighboringCellInfo> cells;

        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            return cells;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final List<String> events = new ArrayList<String>();
    private final ResultCallback<Void, Integer> callback = new ResultCallback<Void, Integer>() {
        @Override
        public void onResult(Void result) {
            events.add("result");
        }

        @Override
        public void onError(Integer error) {
            events.add("error " + error);
        }
    };

    @Before
    public void setUp() {
        ShadowNeighbours.cells = null;
        // Permissions are granted so cell reads are allowed. The operator 20408 shows up as MCC
        // 204 and MNC 8 in the GSM summaries.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setNetworkOperator("20408");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gsmCell(int lac, int cid) {
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        shadowOf(telephony).setCellLocation(location);
    }

    private void gsmSignal(int dbm) {
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build());
        // Idles the main looper so that the new strength reaches the scanner's phone state
        // listener before the summary is read.
        idle();
    }

    @Test
    public void cellSummaryGivesTheServingCellThenGsmNeighbours() {
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, null);
        gsmCell(1234, 5678);
        gsmSignal(-93);
        ShadowNeighbours.cells = Arrays.asList(
                new NeighboringCellInfo(20, "00640065", TelephonyManager.NETWORK_TYPE_EDGE),
                new NeighboringCellInfo(10, "00c800c9", TelephonyManager.NETWORK_TYPE_GPRS),
                new NeighboringCellInfo(99, "012c012d", TelephonyManager.NETWORK_TYPE_EDGE),
                new NeighboringCellInfo(-80, "012d", TelephonyManager.NETWORK_TYPE_UMTS));

        // The serving cell comes first with its -93. Each GSM neighbour gets -113 + 2 * asu, so 20
        // gives -73 and 10 gives -93. An ASU of 99 is unknown and is left out, and the UMTS
        // neighbour is dropped.
        assertEquals("1,204,8,1234,5678,-93;1,204,8,100,101,-73;1,204,8,200,201,-93;1,204,8,300,301",
                scanner.getCellSummary());
    }

    @Test
    public void aRegisteredLteCellOverridesAndCdmaCellsAreRead() {
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, null);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(77, 0, 0, 12, 34);
        shadowOf(telephony).setCellLocation(cdma);
        // The CDMA summary is network id, system id and base station id: 34, 12 and 77, from the
        // fifth, fourth and first arguments of setCellLocationData.
        assertEquals("3,34,12,77", scanner.getCellSummary());

        gsmCell(1, 2);
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("204").setMnc("16").setCi(9).setPci(8).setTac(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).build())
                .build();
        // Once a registered LTE cell is listed, it replaces the GSM cell just set, giving type 6,
        // MCC 204, MNC 16, CI 9, PCI 8, TAC 7 and RSRP -101.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(lte));
        assertEquals("6,204,16,9,8,7,-101", scanner.getCellSummary());
    }

    @Test
    public void wifiScanResultsReachTheCallbackTheScanStringAndTheStats() {
        List<ZalsalinSignalScanner.ScanStats> stats = new ArrayList<ZalsalinSignalScanner.ScanStats>();
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, stats::add);
        assertNull(scanner.getAllScanString());
        wifi.setWifiEnabled(true);
        // Wifi is on and the scanner running before the scan starts, so the delivered results
        // complete the request with exactly one result event.
        scanner.setRunning(true);

        scanner.startWifiScan(callback);
        List<ScanResult> results = TestSite.scanAt(1, 0, 0);
        TestSite.deliverScan(context, results);
        idle();

        assertEquals(Collections.singletonList("result"), events);
        // Each entry reads type 0, BSSID, level and a last field that is 0 for these results, with
        // one entry per scan result.
        assertEquals(String.format("0,%s,%d,0", results.get(0).BSSID, results.get(0).level),
                scanner.getAllScanString().split(";")[0]);
        assertEquals(results.size(), scanner.getAllScanString().split(";").length);
        assertEquals(1, stats.get(0).wifiCount);
        // The stats count one wifi scan that holds all of its results.
        assertEquals(results.size(), stats.get(0).wifiResults);
        scanner.stopWifiScan();
    }

    @Test
    public void wifiScansFailWhenWifiIsOffOrNoResultsCome() {
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, null);
        wifi.setWifiEnabled(false);
        scanner.startWifiScan(callback);
        // With wifi off, the request fails at once with error 0.
        assertEquals(Arrays.asList("error 0"), events);

        wifi.setWifiEnabled(true);
        scanner.startWifiScan(callback);
        // With wifi on but no results arriving, error 1 comes once the looper has run 11 seconds
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("error 0", "error 1"), events);

        scanner.stopWifiScan();
        // Stopping twice is allowed, and a scan delivered after stopping adds no event.
        scanner.stopWifiScan();
        TestSite.deliverScan(context, TestSite.scanAt(1, 0, 0));
        idle();
        assertEquals(2, events.size());
    }

    @Test
    public void beaconSummaryAveragesEachBeaconUnderItsKey() throws Exception {
        ZalsalinSignalScanner scanner = new ZalsalinSignalScanner(context, null);
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        Beacon first = new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(-70).build();
        Beacon again = new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(-73).build();
        Beacon other = new Beacon.Builder().setId1(uuid).setId2("1").setId3("3").setRssi(-80).build();

        String key = scanner.beaconKey(first);
        // A key is i followed by eleven lower-case letters or digits. It stays the same for the
        // same beacon ids whatever the RSSI, and differs when the minor differs.
        assertTrue(key, key.matches("i[0-9a-z]{11}"));
        assertEquals(key, scanner.beaconKey(again));
        assertTrue(!key.equals(scanner.beaconKey(other)));
        List<String> summary = Arrays.asList(scanner.beaconSummary(Arrays.asList(first, other, again)).split(";"));
        assertEquals(2, summary.size());
        // Readings under one key are averaged: -70 and -73 give -71.5, which the summary shows as
        // -71. The other beacon keeps its -80.
        assertTrue(summary.contains("0," + key + ",-71,0"));
        assertTrue(summary.contains("0," + scanner.beaconKey(other) + ",-80,0"));
        // An empty beacon list gives null, not an empty string.
        assertNull(scanner.beaconSummary(Collections.<Beacon>emptyList()));
    }

    @Test
    public void samplesKeepTheirFormatAndLeaveUnknownStrengthOut() {
        // The constructor takes the level after 2412, yet the text prints the level first.
        assertEquals("0,aa:bb,-61,2412", new SignalSample("aa:bb", 2412, -61).toString());
        // A strength of 99 is unknown, so this GSM sample and the LTE one below end without a
        // strength; the CDMA sample keeps its -80.
        assertEquals("1,204,8,1,2", new SignalSample(204, 8, 1, 2, 99).toString());
        assertEquals("3,5,6,7,-80", new SignalSample(5, 6, 7, -80).toString());
        assertEquals("6,204,8,1,2,3", new SignalSample(204, 8, 1, 2, 3, 99).toString());
    }
}
