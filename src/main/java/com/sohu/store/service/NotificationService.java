/*
 * Runs one update check in the background and posts a notification when updates exist. onCreate
 * registers the update request with the shared CacheManager, using the anonymous listener as the
 * callback. On success the listener counts the apps in the response. A positive count posts an
 * update notification and stores the current time under "last_notification_date". Success and
 * failure both stop the service, so each instance handles a single request.
 */
package com.sohu.store.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sohu.store.SohuNotification;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.PreferenceUtil;

public class NotificationService extends Service {
    /**
     * ID passed to register; the listener gets it back as notifyID but does not check it.
     */
    private final int CACHE_ID_UPDATE = 1;
    
    private OnCacheListener mOnCacheListener = new OnCacheListener() {
        @Override
        public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
            // The cast requires the response to be a String; any other type throws
            // ClassCastException here.
            int updateSize = ApiParser.getAppListSize((String)response);
            // A count of zero or less posts nothing and leaves the stored timestamp unchanged.
            if (updateSize > 0) {
                SohuNotification.postUpdateNotification(NotificationService.this, updateSize);
                PreferenceUtil.getInstance(getApplicationContext())
                    .putSharedLong("last_notification_date", 
                            System.currentTimeMillis());
            }
            // Stops the service whatever the count was.
            NotificationService.this.stopSelf();
        }

        @Override
        public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException exception) {
            // A failed request also ends the service, with no notification and no timestamp
            // update.
            NotificationService.this.stopSelf();
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalUtil.logV("NotificationService onCreate");
        // Registration happens in onCreate, so it runs once for each creation of the service, not
        // for each start request.
        CacheManager.getInstance(getApplicationContext()).register(
                CACHE_ID_UPDATE, RequestInfoFactory.getUpdateRequest(this), mOnCacheListener);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Throwing here means the service can only be started, never bound.
        throw new UnsupportedOperationException("Cannot bind to NotificationService");
    }
    
}
