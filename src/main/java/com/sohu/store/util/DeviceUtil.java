/*
 * Reads screen size and density, the platform API level and release name, and the SIM and phone
 * identifiers from the telephony service, each through a static call on a passed Context.
 */
package com.sohu.store.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Screen, system and phone facts sent with every request. Phone values are "" when unknown or not
 * permitted.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Size in pixels from the current display metrics, so width and height swap when the screen
     * rotates.
     */
    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMSI(Context context) {
        // A missing phone-state permission raises SecurityException, which becomes an empty string
        // here and in getIMEI and getPhoneNumber.
        try {
            return StringUtil.makeSafe(getTelephony(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The IMSI of a second SIM; this phone API offers one SIM only.
     */
    public static String getIMSI2(Context context) {
        return "";
    }

    public static String getIMEI(Context context) {
        try {
            return StringUtil.makeSafe(getTelephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        try {
            return StringUtil.makeSafe(getTelephony(context).getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getSDKVersion() {
        // The API level as a decimal string, while getSDKVerName gives the user-visible release
        // string.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getSDKVerName() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
