/*
 * Implements SystemFacade on a live Context. Time comes from the system clock, network state from
 * ConnectivityManager and TelephonyManager, and notifications and broadcasts go through the
 * Context's services.
 */
package com.sohu.store.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sohu.store.util.GlobalUtil;

/**
 * The SystemFacade of a running app: connectivity, notifications, broadcasts and threads.
 */
class RealSystemFacade implements SystemFacade {
    private Context mContext;
    private NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null both when the service is missing and when no network is connected, so callers
     * see the two cases the same way.
     */
    public Integer getActiveNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            GlobalUtil.logW("couldn't get connectivity manager");
            return null;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected()) {
            GlobalUtil.logV("network is not available");
            return null;
        }
        return activeInfo.getType();
    }

    /**
     * Roaming counts only on a mobile connection; Wi-Fi or no connection gives false.
     */
    public boolean isNetworkRoaming() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        boolean isMobile = (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE);
        TelephonyManager telephony = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return isMobile && telephony != null && telephony.isNetworkRoaming();
    }

    /**
     * This facade sets no limit on download size over mobile, either required or recommended.
     */
    public Long getMaxBytesOverMobile() {
        return null;
    }

    public Long getRecommendedMaxBytesOverMobile() {
        return null;
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * The long id is cut to an int, so ids beyond the int range wrap (4294967297 becomes 1);
     * cancelNotification cuts the same way, so both calls reach the same notification.
     */
    public void postNotification(long id, Notification notification) {
        mNotificationManager.notify((int) id, notification);
    }

    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }

    public void startThread(Thread thread) {
        thread.start();
    }
}
