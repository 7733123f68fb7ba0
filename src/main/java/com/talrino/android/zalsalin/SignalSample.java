/*
 * One timestamped radio reading: a WiFi access point or a GSM, CDMA or LTE cell. The constructor
 * overload, chosen by argument count and types, fixes kind and fills only the fields that matter
 * for it. toString renders the reading as one comma-separated record whose first field is kind,
 * and callers join several records with semicolons.
 */
package com.talrino.android.zalsalin;

public class SignalSample {
	
	
	// 0 = wifi, 1 = GSM cell, 3 = CDMA cell, 6 = LTE cell
	private int kind = 4;
	/**
	 * Signal strength in dBm as passed in; for the cell kinds, 99 means unknown.
	 */
	private int rssi;
	private long timestamp;
	
	
	// Wifi scan result
	private String bssid;
	private int frequency;	

	// GSM reading
	private int mcc;
	/**
	 * The GSM and LTE constructors both use mcc and mnc.
	 */
	private int mnc;
	private int lac;
	private int cid;

	//LTE reading
	private int ci;
	private int pci;
	private int tac;
	
	// CDMA reading
	private int networkIdOrMcc;
	private int systemIdOrMnc;
	private int baseStationId;

	
	public SignalSample(int mcc, int mnc, int lac, int cid, int rssi) {
		this.timestamp = System.currentTimeMillis();
		this.kind = 1;
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cid = cid;
		this.rssi = rssi;
	}

	public SignalSample(int networkId, int systemId, int baseStationId, int rssi) {
		this.timestamp = System.currentTimeMillis();
		this.kind = 3;
		this.networkIdOrMcc = networkId;
		this.systemIdOrMnc = systemId;
		this.baseStationId = baseStationId;
		this.rssi = rssi;
	}

	public SignalSample(String bssid, int frequency, int rssi) {
		this.timestamp = System.currentTimeMillis();
		this.kind = 0;
		this.bssid = bssid;
		this.frequency = frequency;
		this.rssi = rssi;
	}
	
	public SignalSample(int mcc, int mnc, int ci, int pci, int tac, int rssi) {
		this.timestamp = System.currentTimeMillis();
		this.kind = 6;
		this.mcc = mcc;
		this.mnc = mnc;
		this.ci = ci;
		this.pci = pci;
		this.tac = tac;
		this.rssi = rssi;
	}

	@Override
	public String toString() {
		// The fields follow kind. WiFi gives kind,bssid,rssi,frequency. Cell records list their
		// identifiers and append rssi only when it is not 99. For example, GSM (262, 1, 100, 200,
		// -73) gives 1,262,1,100,200,-73, and the same cell with rssi 99 gives 1,262,1,100,200.
		String string = null;
		switch (kind) {
		case 0:
			string = String.format("%d,%s,%d,%d", kind, bssid, rssi, frequency);
			break;
		case 1:
			string = String.format("%d,%d,%d,%d,%d", kind, mcc, mnc, lac, cid);
			if (rssi != 99) {
				string += "," + Integer.toString(rssi);
			}
			break;
		case 3:
			string = String.format("%d,%d,%d,%d", kind, networkIdOrMcc, systemIdOrMnc, baseStationId);
			if (rssi != 99) {
				string += "," + Integer.toString(rssi);
			}
			break;
		case 6:
			string = String.format("%d,%d,%d,%d,%d,%d", kind, mcc, mnc, ci, pci, tac);
			if (rssi != 99) {
				string += "," + Integer.toString(rssi);
			}
		}
		return string;
	}

}
