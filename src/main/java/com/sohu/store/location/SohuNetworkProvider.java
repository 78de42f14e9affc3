/*
 * Each call to requestLocationUpdates starts its own thread, which builds the request, waits for
 * the answer and posts one Runnable to the main looper; there lastLocation is set and the listener
 * is called. minTime and minDistance are not used. The listener set is synchronized because
 * background threads and the main thread both reach it, and removing a listener only silences a
 * request already in flight. locate builds a JSON body from getCellIdInfo and the Wi-Fi scan, and
 * any failure along the way becomes null.
 */
package com.sohu.store.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.sohu.store.R;
import com.sohu.store.cache.CacheConstants;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.SohuHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locates the device by its serving cell (CellIdInfo) and the Wi-Fi access points in view
 * (WifiInfoManager): posts them as JSON to the network location service named by
 * R.string.sohu_location_service_string and hands the answer to the listener as a "network"
 * Location on the main thread. Each request gives one fix; without one the listener hears
 * OUT_OF_SERVICE.
 */
public class SohuNetworkProvider implements SohuLocationProvider {
    private final Context ctx;
    /**
     * Results reach listeners on the main thread through this handler, whatever thread called
     * requestLocationUpdates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<LocationListener> listeners = Collections.synchronizedSet(new HashSet<LocationListener>());
    private boolean enabled = true;
    /**
     * Set only on the main thread, from the latest successful fix; it stays null until one
     * arrives.
     */
    private Location lastLocation;

    public SohuNetworkProvider(Context ctx) {
        this.ctx = ctx;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public boolean isEnabled() {
        // Needs both the flag from setEnabled and a network connection.
        return enabled && NetworkUtil.isNetworkAvailable(ctx);
    }

    public boolean meetsCriteria(Criteria criteria) {
        // cell and Wi-Fi positions are coarse
        return criteria.getAccuracy() != Criteria.ACCURACY_FINE;
    }

    public void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
    }

    public void requestLocationUpdates(long minTime, float minDistance, final LocationListener listener) {
        listeners.add(listener);
        new Thread() {
            @Override
            public void run() {
                // The blocking network call runs here, off the caller's thread.
                final Location location = locate();
                handler.post(new Runnable() {
                    public void run() {
                        // a listener removed meanwhile hears nothing
                        if (!listeners.contains(listener)) {
                            return;
                        }
                        if (location != null) {
                            lastLocation = location;
                            listener.onLocationChanged(location);
                        } else {
                            listener.onStatusChanged(SohuLocationManager.NETWORK_PROVIDER,
                                    LocationProvider.OUT_OF_SERVICE, null);
                        }
                    }
                });
            }
        }.start();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Asks the location service; null when it knows none of the cells and access points or cannot
     * be reached.
     */
    private Location locate() {
        // A fresh client for each request, closed in the finally block whether the request
        // succeeds or not.
        SohuHttpClient client = SohuHttpClient.newInstance(CacheConstants.DEFAULT_USER_AGENT, ctx);
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            JSONObject request = new JSONObject();
            JSONArray cells = new JSONArray();
            CellIdInfo cell = getCellIdInfo(tm);
            // Without a serving cell, the request carries an empty cell_towers array and no home
            // network fields, and relies on the Wi-Fi list.
            if (cell != null) {
                request.put("home_mobile_country_code", NumberUtil.toInt(cell.mobileCountryCode));
                request.put("home_mobile_network_code", NumberUtil.toInt(cell.mobileNetworkCode));
                request.put("radio_type", cell.radioType);
                request.put("carrier", tm.getNetworkOperatorName());
                JSONObject tower = new JSONObject();
                tower.put("cell_id", cell.cellId);
                tower.put("location_area_code", cell.locationAreaCode);
                tower.put("mobile_country_code", cell.mobileCountryCode);
                tower.put("mobile_network_code", cell.mobileNetworkCode);
                tower.put("age", 0);
                cells.put(tower);
            }
            request.put("cell_towers", cells);
            JSONArray wifiTowers = new JSONArray();
            ArrayList<WifiInfo> wifiInfos = new WifiInfoManager(ctx).getWifiInfos();
            // getWifiInfos may return null, which gives an empty wifi_towers array.
            if (wifiInfos != null) {
                for (WifiInfo wifiInfo : wifiInfos) {
                    wifiTowers.put(wifiInfo.getGoogleLoc());
                }
            }
            request.put("wifi_towers", wifiTowers);

            HttpPost post = new HttpPost(ctx.getString(R.string.sohu_location_service_string));
            post.setEntity(new StringEntity(request.toString(), "UTF-8"));
            HttpResponse response = client.execute(post);
            // The answer must hold a location object with latitude, longitude and accuracy; a
            // missing field throws a JSON exception, and locate returns null.
            JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"))
                    .getJSONObject("location");
            Location location = new Location(SohuLocationManager.NETWORK_PROVIDER);
            location.setLatitude(answer.getDouble("latitude"));
            location.setLongitude(answer.getDouble("longitude"));
            location.setAccuracy((float) answer.getDouble("accuracy"));
            // The time is taken locally when the answer is parsed, not from the service.
            location.setTime(System.currentTimeMillis());
            return location;
        } catch (Exception e) {
            GlobalUtil.logE(e.getMessage(), e);
            return null;
        } finally {
            client.close();
        }
    }

    /**
     * The serving cell, or null when there is none.
     */
    private CellIdInfo getCellIdInfo(TelephonyManager tm) {
        CellLocation location = tm.getCellLocation();
        String operator = tm.getNetworkOperator();
        // The operator string is the three-digit MCC followed by the MNC, so '31026' gives '310'
        // and '26'; fewer than four characters give no cell.
        if (operator == null || operator.length() < 4) {
            return null;
        }
        CellIdInfo info = new CellIdInfo();
        info.mobileCountryCode = operator.substring(0, 3);
        info.mobileNetworkCode = operator.substring(3);
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) location;
            info.cellId = gsm.getCid();
            info.locationAreaCode = gsm.getLac();
            int type = tm.getNetworkType();
            // UMTS and the HSPA types report as wcdma; every other network type under a GSM cell
            // location reports as gsm.
            info.radioType = type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_HSDPA
                    || type == TelephonyManager.NETWORK_TYPE_HSUPA || type == TelephonyManager.NETWORK_TYPE_HSPA
                    ? "wcdma" : "gsm";
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) location;
            info.cellId = cdma.getBaseStationId();
            info.locationAreaCode = cdma.getNetworkId();
            // For CDMA, the system id replaces the network code taken from the operator string,
            // and the network id serves as the area code.
            info.mobileNetworkCode = String.valueOf(cdma.getSystemId());
            info.radioType = "cdma";
        } else {
            // Any other cell location, including none, gives no cell info.
            return null;
        }
        return info;
    }
}
