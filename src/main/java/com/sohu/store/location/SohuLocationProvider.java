/*
 * Common contract for one location source, shaped after the platform provider API plus setEnabled,
 * which lets a caller switch the source off locally.
 */
package com.sohu.store.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;

public interface SohuLocationProvider {
	Location getLastKnownLocation();

	boolean isEnabled();

	boolean meetsCriteria(Criteria criteria);

	void removeUpdates(LocationListener listener);

	void requestLocationUpdates(long minTime, float minDistance,
			LocationListener listener);
	
	void setEnabled(boolean enabled);
}
