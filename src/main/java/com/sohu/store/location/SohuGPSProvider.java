/*
 * Adapts the platform LocationManager's GPS provider to the SohuLocationProvider interface,
 * passing each call through with the GPS provider name fixed. A local enabled flag, set through
 * setEnabled, can turn the provider off in isEnabled without touching system settings. The other
 * calls, requestLocationUpdates included, do not consult that flag.
 */
package com.sohu.store.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

public class SohuGPSProvider implements SohuLocationProvider {
	private LocationManager lm;
	/**
	 * Starts true, so only the system setting decides until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	private Context ctx;

	public SohuGPSProvider(Context ctx) {
		this.ctx = ctx;
		lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastKnownLocation() {
		return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public boolean isEnabled() {
		if(!enabled){
			return false;
		}
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean meetsCriteria(Criteria criteria) {
		LocationProvider provider = lm
				.getProvider(LocationManager.GPS_PROVIDER);
		// getProvider can return null when the device has no such provider, and that counts as not
		// meeting the criteria.
		return provider != null && provider.meetsCriteria(criteria);
	}

	public void removeUpdates(LocationListener listener) {
		lm.removeUpdates(listener);
	}

	public void requestLocationUpdates(long minTime, float minDistance,
			LocationListener listener) {
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
				minDistance, listener);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
