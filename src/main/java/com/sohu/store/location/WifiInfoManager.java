/*
 * Collects the device's Wi-Fi scan results as WifiInfo records, sorted strongest first, and places
 * the currently connected network at the head of the list.
 */
package com.sohu.store.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WifiInfoManager {
	private WifiManager mWifiManager;

	/**
	 * 构造函数中得到WifiManager的服务句柄
	 */
	public WifiInfoManager(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 与配置信息不同，扫描结果返回的唯一的，独特的列表，描述任何地方可以访问无线接入点。
	 * 每完成一次成功的扫描后，可以通过getScanResults方法来访问
	 */

	public ArrayList<WifiInfo> getWifiInfos() {
		// Stays null when Wi-Fi is off, so callers must treat a null list as different from an
		// empty one.
		ArrayList<WifiInfo> wifiInfoList = null;
		if (mWifiManager.isWifiEnabled()) {
			android.net.wifi.WifiInfo currentWifiInfo = mWifiManager
					.getConnectionInfo();

			wifiInfoList = new ArrayList<WifiInfo>();
			List<ScanResult> list = mWifiManager.getScanResults();
			if (list != null) {
				for (ScanResult scanResult : list) {
					wifiInfoList.add(new WifiInfo(scanResult.BSSID,
							scanResult.level, scanResult.SSID));
				}
				Collections.sort(wifiInfoList);
			}
			if (currentWifiInfo != null) {
				WifiInfo wifiInfo = new WifiInfo(currentWifiInfo.getBSSID(),
						currentWifiInfo.getRssi(), currentWifiInfo.getSSID());
				// Added after sorting, so the connection entry stays first regardless of its
				// strength and may also appear again among the scan results.
				wifiInfoList.add(0, wifiInfo);
			}
		}
		return wifiInfoList;
	}
}
