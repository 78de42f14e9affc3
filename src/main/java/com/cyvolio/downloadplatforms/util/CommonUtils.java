/*
 * Static helpers that keep no state, so any thread may call them. Several treat null input as
 * empty: isEmpty and isUrlEmpty count it as empty, suffixOf returns "" and toLogString prints
 * "null".
 */
package com.cyvolio.downloadplatforms.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

import java.io.File;

/**
 * Static helpers of the SDK.
 */
public final class CommonUtils {

    private static final String SDK_VERSION = "1.0.2.5";

    private CommonUtils() {
    }

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static String getLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Unlike isEmpty, this counts a URL made only of spaces as empty.
     */
    public static boolean isUrlEmpty(String url) {
        return url == null || url.trim().length() == 0;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // True when the directory already exists or is made along with its parents. False when a
        // plain file sits at path or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String toLogString(DownloadTaskInfo info) {
        if (info == null) {
            return "null";
        }
        return "taskId:" + info.getTaskId() + ",taskType:" + info.getTaskType()
                + ",state:" + info.getTaskState() + ",errorCode:" + info.getErrorCode()
                + ",speed:" + info.getDownloadSpeed() + ",downloaded:" + info.getDownloadedSize()
                + ",fileSize:" + info.getFileSize() + ",fileName:" + info.getFileName()
                + ",filePath:" + info.getFilePath() + ",url:" + info.getUrl();
    }

    /**
     * The extension of the file name, else of the URL's path; "" when neither has one.
     */
    public static String getFileSuffix(String fileName, String url) {
        // For example, "backup.tar.gz" gives "gz" because only the last dot counts, while "readme"
        // has no dot and falls through to the URL.
        String suffix = suffixOf(fileName);
        if (isEmpty(suffix) && !isUrlEmpty(url)) {
            // Only the last path segment is used, so the query string plays no part: a URL whose
            // path ends in "song.mp3" gives "mp3". A URL with no path gives a null segment, which
            // suffixOf turns into "".
            suffix = suffixOf(Uri.parse(url).getLastPathSegment());
        }
        return suffix;
    }

    private static String suffixOf(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Bytes per second; the engine gives start and end times in milliseconds. 0 when the times
     * give no duration.
     */
    public static long getAverageSpeed(long startTime, long endTime, long fileSize) {
        long duration = endTime - startTime;
        if (duration <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps precision: 5,000,000 bytes over 2,000 ms gives
        // 5,000,000 * 1000 / 2000 = 2,500,000 bytes per second.
        return fileSize * 1000 / duration;
    }

    /**
     * A meta-data value of the application, as text; null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            // The value is read as an Object because a numeric manifest value is stored as a
            // number, and Bundle.getString would return null for it.
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
