/*
 * Checks the network location provider end to end. Each test fakes a GSM cell, and one also fakes
 * a Wi-Fi scan, then asks the location manager for network updates and inspects what the shared
 * listener collected. The listener fills two lists that locate() polls, so a test goes on as soon
 * as either a fix or a status change arrives. setUp starts the test server, grants the location
 * and phone permissions, and clears the manager's singleton field before each test.
 */
package com.sohu.store.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SohuNetworkProviderTest {
    private Application mApp;
    private final List<Location> mLocations = new ArrayList<Location>();
    private final List<Integer> mStatuses = new ArrayList<Integer>();

    private final LocationListener mListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            mLocations.add(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            mStatuses.add(status);
        }
    };

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Clearing the static field keeps a manager built in an earlier test, with that test's
        // cell and scan, out of this one.
        SohuLocationManager.instance = null;
    }

    /**
     * Sets the cell's area and id pair and the operator string on the shadow telephony manager
     * exactly as given.
     */
    private void inCell(String operator, int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator(operator);
    }

    private static ScanResult accessPoint(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "ap";
        result.level = level;
        return result;
    }

    private void locate() throws InterruptedException {
        SohuLocationManager.getInstance(mApp).requestLocationUpdates(SohuLocationManager.NETWORK_PROVIDER, 0, 0,
                mListener);
        // Polls at most 500 times with a 20 ms sleep, about 10 seconds, and stops at the first
        // location or status; idling the main looper each round lets callbacks posted there reach
        // the listener.
        for (int i = 0; i < 500 && mLocations.isEmpty() && mStatuses.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void knownCellAndAccessPointsGiveTheirPosition() throws Exception {
        inCell("46000", 4301, 20441);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> scan = new ArrayList<ScanResult>();
        // The weaker point (-75 dBm) comes first in the scan, while the assertions below expect a
        // position near the stronger one (-45 dBm).
        scan.add(accessPoint("00:1a:2b:3c:4d:02", -75));
        scan.add(accessPoint("00:1a:2b:3c:4d:01", -45));
        shadowOf(wifi).setScanResults(scan);

        locate();

        assertEquals(1, mLocations.size());
        Location location = mLocations.get(0);
        Location strongest = new Location("table");
        strongest.setLatitude(39.9093);
        strongest.setLongitude(116.3968);
        // The fix must lie within 60 m of the reference point and report an accuracy of at most
        // 100 m, and the last known fix must be the very location delivered.
        assertTrue(location.distanceTo(strongest) < 60);
        assertTrue(location.getAccuracy() <= 100);
        assertEquals(location, SohuLocationManager.getInstance(mApp).getLastKnownLocation("network"));
    }

    @Test
    public void unknownCellWithoutWifiGivesNoPosition() throws Exception {
        inCell("46000", 1, 1);

        locate();

        assertTrue(mLocations.isEmpty());
        // With no fix, the first status reported must be OUT_OF_SERVICE, and nothing is kept as
        // the last known location.
        assertEquals(LocationProvider.OUT_OF_SERVICE, (int) mStatuses.get(0));
        assertNull(SohuLocationManager.getInstance(mApp).getLastKnownLocation("network"));
    }
}
