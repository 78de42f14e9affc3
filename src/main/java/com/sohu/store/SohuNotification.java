/*
 * Posts an auto-cancelling status-bar notification that announces how many app upgrades are
 * available; tapping it sends a launch broadcast to SohuReceiver.
 */
package com.sohu.store;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sohu.store.receiver.SohuReceiver;

public final class SohuNotification {

    /**
     * Fixed id, so each post replaces the previous upgrade notification instead of adding another.
     */
    public static final int NI_UPDATE = 2142240769;

    public static void postUpdateNotification(Context context, int size) {
        Notification n = new Notification();
        n.icon = R.drawable.ic_launcher;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.when = System.currentTimeMillis();

        String contentTitle = context.getString(R.string.notification_update_title);
        // size is formatted into the message resource, e.g. 3 when three apps can be upgraded.
        String contentText = context.getString(R.string.notification_update_message, size);
        n.tickerText = contentTitle;

        // 点击通知由SohuReceiver打开商店
        Intent launchIntent = new Intent("sohu.intent.action.LAUNCH");
        launchIntent.setClass(context, SohuReceiver.class);
        // Request code 0 and no flags, so repeated posts reuse a matching existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, launchIntent, 0);

        n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NI_UPDATE, n);
    }
}
