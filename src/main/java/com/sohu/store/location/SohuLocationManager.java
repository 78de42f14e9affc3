/*
 * Process-wide registry that maps the names "gps" and "network" to SohuLocationProvider
 * implementations and mirrors part of the platform LocationManager API over them. getInstance
 * lazily builds the one instance with both providers; later calls return it and ignore their
 * Context. Queries filter the registry by each provider's isEnabled and meetsCriteria, update
 * requests are routed by name, and removeUpdates is sent to every provider.
 */
package com.sohu.store.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;

import com.sohu.store.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SohuLocationManager {
	public static final String GPS_PROVIDER = "gps";
	public static final String NETWORK_PROVIDER = "network";
	private Map<String, SohuLocationProvider> providers;
	
	/**
	 * Not synchronized, and the first getInstance call decides which Context both providers keep.
	 */
	static SohuLocationManager instance = null;
	
	public static SohuLocationManager getInstance(Context ctx){
		if(instance == null){
			instance = new SohuLocationManager(ctx);
		}
		return instance;
	}
	
	private SohuLocationManager(Context ctx) {
		providers = new HashMap<String, SohuLocationProvider>();
		providers.put(GPS_PROVIDER, new SohuGPSProvider(ctx));
		providers.put(NETWORK_PROVIDER, new SohuNetworkProvider(ctx));
	}

	public List<String> getAllProviders() {
		return new ArrayList<String>(providers.keySet());
	}

	/**
	 * Prefers gps whenever it passes the filter; otherwise it returns network even when network
	 * was itself filtered out, so the result is never null.
	 */
	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		List<String> providers = getProviders(criteria, enabledOnly);
		if (providers.contains(GPS_PROVIDER)) {
			return GPS_PROVIDER;
		} else {
			return NETWORK_PROVIDER;
		}
	}

	public Location getLastKnownLocation(String provider) {
		SohuLocationProvider sohuLocationProvider = providers.get(provider);
		if (sohuLocationProvider == null) {
			return null;
		}
		return sohuLocationProvider.getLastKnownLocation();
	}

	public SohuLocationProvider getProvider(String name) {
		return providers.get(name);
	}

	/**
	 * Keeps a name only if its provider passes the enabled check (when asked) and meetsCriteria;
	 * the order follows HashMap iteration, not insertion.
	 */
	public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
		List<String> ret = new ArrayList<String>();
		Set<String> keys = providers.keySet();
		for (String key : keys) {
			SohuLocationProvider provider = providers.get(key);
			if (enabledOnly) {
				if (!provider.isEnabled()) {
					continue;
				}
			}
			if (!provider.meetsCriteria(criteria)) {
				continue;
			}
			ret.add(key);
		}
		return ret;
	}

	public List<String> getProviders(boolean enabledOnly) {
		List<String> ret = null;
		if (!enabledOnly) {
			ret = new ArrayList<String>(providers.keySet());
		} else {
			ret = new ArrayList<String>();
			Set<String> keys = providers.keySet();
			for (String key : keys) {
				SohuLocationProvider provider = providers.get(key);

				if (provider.isEnabled()) {
					ret.add(key);
				}
			}
		}
		return ret;
	}

	public boolean isProviderEnabled(String provider) {
		SohuLocationProvider p = providers.get(provider);
		if (p == null) {
			return false;
		}
		return p.isEnabled();
	}

	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		GlobalUtil.logD("registry location provider:<" + provider+">");
		// An unknown provider name is silently ignored, so no listener gets registered.
		SohuLocationProvider p = providers.get(provider);
		if (p != null) {
			p.requestLocationUpdates(minTime, minDistance, listener);
		}
	}

	public void removeUpdates(LocationListener listener) {
		// Sent to every provider because the listener may have been registered with any of them.
		Set<String> keys = providers.keySet();
		for (String key : keys) {
			SohuLocationProvider provider = providers.get(key);
			provider.removeUpdates(listener);
		}
	}
}
