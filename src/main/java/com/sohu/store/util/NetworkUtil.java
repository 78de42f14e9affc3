/*
 * Static helpers that query ConnectivityManager, TelephonyManager and WifiManager for the current
 * connection: whether any network or Wi-Fi is up, whether a mobile link is roaming, a coarse
 * 2G/3G/Wi-Fi class and the Wi-Fi name. A missing system service is logged and treated as "no", or
 * as an empty name.
 */
package com.sohu.store.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class NetworkUtil {
	public final static int NETWORK_2G = 0;
	public final static int NETWORK_3G = 1;
	public final static int NETWORK_WIFI = 2;
	public final static int NETWORK_UNKNOW = 3;

	/**
	 * True whenever an active network exists, without checking isConnected. It can therefore
	 * report true for a network that is still connecting, unlike isWifiNetworkAvailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean available = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			GlobalUtil.logV("couldn't get connectivity manager");
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				GlobalUtil.logV("network is not available");
			} else {
				available = true;
			}
		}
		return available;
	}

	/**
	 * Roaming is reported only when the active network is mobile, so a roaming SIM on Wi-Fi gives
	 * false.
	 */
	public static boolean isNetworkRoaming(Context context) {
		boolean isRoaming = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			GlobalUtil.logV("couldn't get connectivity manager");
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null && tm.isNetworkRoaming()) {
					isRoaming = true;
					GlobalUtil.logV("network is roaming");
				}
			}
		}
		return isRoaming;
	}
	
	/**
	 * Requires the active network to be both connected and of Wi-Fi type.
	 */
	public static boolean isWifiNetworkAvailable(Context context) {
		boolean wifiAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			GlobalUtil.logV("couldn't get connectivity manager");
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					wifiAvailable = true;
				}
			}
		}
		return wifiAvailable;
	}

	/**
	 * Wi-Fi wins over any cellular type. Otherwise the telephony type is bucketed, and any type
	 * not listed, such as NETWORK_TYPE_LTE or an unknown type, falls through to NETWORK_UNKNOW.
	 */
	public static int getNetworkType(Context context) {
		if(isWifiNetworkAvailable(context)) {
			return NETWORK_WIFI;
		}
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			switch(tm.getNetworkType()) {
				// case PS_NETWORK_TYPE_1xRTT
				case TelephonyManager.NETWORK_TYPE_1xRTT: 
				// case PS_NETWORK_TYPE_CDMA
				case TelephonyManager.NETWORK_TYPE_CDMA:
				// case PS_NETWORK_TYPE_GPRS
				case TelephonyManager.NETWORK_TYPE_GPRS: 
				// case PS_NETWORK_TYPE_IDEN
				case TelephonyManager.NETWORK_TYPE_IDEN: 
				// case PS_NETWORK_TYPE_EDGE
				case TelephonyManager.NETWORK_TYPE_EDGE: {
					return NETWORK_2G;
				}
				// case PS_NETWORK_TYPE_EVDO_0
				case TelephonyManager.NETWORK_TYPE_EVDO_0: 
				// case PS_NETWORK_TYPE_EVDO_A
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				// case PS_NETWORK_TYPE_EVDO_B
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				// case PS_NETWORK_TYPE_HSDPA
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				// case PS_NETWORK_TYPE_HSPA
				case TelephonyManager.NETWORK_TYPE_HSPA:
				// case PS_NETWORK_TYPE_HSUPA
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				// case PS_NETWORK_TYPE_UMTS
				case TelephonyManager.NETWORK_TYPE_UMTS: {
					return NETWORK_3G;
				}
			}
		}
		return NETWORK_UNKNOW;
	}
	
	/**
	 * Returns the SSID as WifiInfo reports it, which may include surrounding quotes. Returns an
	 * empty string when the manager or the connection info is unavailable.
	 */
	public static String getWifiName(Context context){
	    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    if (wm == null) {
	        GlobalUtil.logV("couldn't get wifi manager");
	        return "";
	    } else {
	    	WifiInfo info = wm.getConnectionInfo();
	    	return info == null ? "" : info.getSSID();
	    }
	}
}
