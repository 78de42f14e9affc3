package com.sohu.store;

import android.content.Context;

public final class SohuNotification {

    /**
     * Shared id for the update notification. Code that posts or cancels it must use this same
     * value.
     */
    public static final int NI_UPDATE = 2142240769;

    public static void postUpdateNotification(Context context, int size) {
    }
}
