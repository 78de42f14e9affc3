package com.sohu.store.download;

import android.app.Notification;
import android.content.Intent;

/**
 * What the download classes need from the system, behind one interface.
 */
interface SystemFacade {

    /**
     * @return the current time in milliseconds
     */
    public long currentTimeMillis();

    /**
     * @return the type of the active network (1 is Wi-Fi), or null when there is no connection
     */
    public Integer getActiveNetworkType();

    /**
     * @return true when the active network is a mobile network that is roaming
     */
    public boolean isNetworkRoaming();

    /**
     * @return the largest download allowed over a mobile network, or null for no limit
     */
    public Long getMaxBytesOverMobile();

    /**
     * @return the largest download recommended over a mobile network, or null for no limit
     */
    public Long getRecommendedMaxBytesOverMobile();

    public void sendBroadcast(Intent intent);

    public void postNotification(long id, Notification notification);

    public void cancelNotification(long id);

    public void startThread(Thread thread);
}
