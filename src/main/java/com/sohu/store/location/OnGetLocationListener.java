/*
 * Callback interface through which a single Location result is handed to a listener.
 */
package com.sohu.store.location;

import android.location.Location;

public interface OnGetLocationListener {
	public void onGetLocation(Location loc);
}
