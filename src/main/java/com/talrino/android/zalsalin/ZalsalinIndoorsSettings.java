/*
 * Bundles indoor-positioning options as public mutable fields that callers set directly after
 * construction. The constructor and one field initializer give every non-string field a default,
 * while the credential, site, level and server strings stay null.
 */
package com.talrino.android.zalsalin;

public class ZalsalinIndoorsSettings {
	/**
	 * intValue exposes the numeric code 0, 1 or 2 for each mode.
	 */
	public enum ZalsalinIndoorsIBeaconMode {
		IBEACONS_EXCLUSIVELY(0),
		IBEACONS_IGNORE(1),
		IBEACONS_AS_ADDON(2);
		private int value;
		ZalsalinIndoorsIBeaconMode(int value) { this.value = value; }
		public int intValue() { return this.value; }
	}
	

	
	public String indoorsUsername;
	public String indoorsPassword;
	public String indoorsSiteID;
	public String indoorsLevelID;
	public String indoorsServerURL;
	public Boolean indoorsDisassociateWifi;  //defaults to false
	public Boolean indoorsMovementDetectionEnabled;  //defaults to false
	public Boolean indoorsDebugLogEnabled=false;
	
	
	// How iBeacons are used; defaults to IBEACONS_IGNORE.
	public ZalsalinIndoorsIBeaconMode indoorsIBeaconMode;
	
	public Double indoorsLocationUpdatePeriod; //defaults to ITS_LOCATEME_INTERVAL
	
	
	public static final double ITS_LOCATEME_INTERVAL = 5.0;
	
	public ZalsalinIndoorsSettings() {
		this.indoorsDisassociateWifi = false;
		this.indoorsMovementDetectionEnabled = false;
		this.indoorsIBeaconMode = ZalsalinIndoorsIBeaconMode.IBEACONS_IGNORE;
		this.indoorsLocationUpdatePeriod = ITS_LOCATEME_INTERVAL;
	}
	
}
