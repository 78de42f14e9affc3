/*
 * Reports the total and free bytes of the data partition and of external storage. Each call builds
 * a new StatFs on the path, so the figures are read at call time.
 */
package com.sohu.store.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Capacity of the phone's data partition and of the SD card, in bytes.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    public static boolean isExistSdCard() {
        return GlobalUtil.isExternalMediaMounted();
    }

    public static long getMobileTotalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getMobileAvailableSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getSdCardTotalSize() {
        StatFs fs = getSdCardStat();
        return fs == null ? 0 : fs.getTotalBytes();
    }

    public static long getSdCardAvailaleSize() {
        StatFs fs = getSdCardStat();
        return fs == null ? 0 : fs.getAvailableBytes();
    }

    /**
     * Null means external storage is not mounted; both SD-card getters turn that into 0.
     */
    private static StatFs getSdCardStat() {
        if (!isExistSdCard()) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return new StatFs(dir.getPath());
    }
}
