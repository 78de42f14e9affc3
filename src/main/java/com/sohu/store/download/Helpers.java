package com.sohu.store.download;

import android.os.StatFs;
import android.os.SystemClock;

import com.sohu.store.util.GlobalUtil;

import java.io.File;
import java.util.Random;

/**
 * Static helpers of the download classes.
 */
public class Helpers {

    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    private Helpers() {
    }

    /**
     * @return true when the external storage is mounted and writable
     */
    public static boolean isExternalMediaMounted() {
        return GlobalUtil.isExternalMediaMounted();
    }

    /**
     * @return the number of bytes free to an application on the file system of root
     */
    public static long getAvailableBytes(File root) {
        return new StatFs(root.getPath()).getAvailableBytes();
    }
}
