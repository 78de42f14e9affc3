package com.sohu.store.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sohu.store.service.NotificationService;
import com.sohu.store.ui.MainActivity;
import com.sohu.store.util.PreferenceUtil;

/**
 * A tap on the download notification opens the download list of the manage tab. A change of
 * connectivity, a boot, a mounted SD card and DownloadService's retry alarm start the service,
 * which then starts the downloads that waited for them.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("sohu.intent.action.DOWNLOAD_LIST".equals(intent.getAction())) {
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra(com.sohu.store.Constants.EXTRA_DOWNLOAD_LIST, true);
            context.startActivity(activityIntent);
        } else {
            context.startService(new Intent(context, DownloadService.class));
        }
        // a network or boot event checks for updates once the last update notification is old enough
        if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
                && System.currentTimeMillis() - PreferenceUtil.getInstance(context).getSharedLong(
                        com.sohu.store.Constants.KEY_LAST_NOTIFICATION_DATE, 0)
                        > com.sohu.store.Constants.NOTIFICATION_CHECK_DURATION) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
