/*
 * Immutable reading of one Wi-Fi access point that serializes to a JSON object and sorts strongest
 * signal first.
 */
package com.sohu.store.location;

import org.json.JSONObject;

public class WifiInfo implements Comparable<WifiInfo>{
	public final String mac;
	public final int dBm;
	public final String ssid;

	public WifiInfo(String mac, int dBm, String ssid) {
		this.mac = mac;
		this.dBm = dBm;
		this.ssid = ssid;
	}
	
	public JSONObject getGoogleLoc(){
		JSONObject json = new JSONObject();
		try {
			json.put("mac_address", mac);
			json.put("signal_strength", dBm);
			json.put("ssid", ssid);
			json.put("age", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public int compareTo(WifiInfo another) {
		// Reversed subtraction sorts the stronger signal first: this -40 against another -70 gives
		// -30, so -40 comes first.
		return another.dBm - dBm;
	}
}
