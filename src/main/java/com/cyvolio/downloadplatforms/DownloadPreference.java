package com.cyvolio.downloadplatforms;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvolio.downloadplatforms.entity.DownloadResource;

/**
 * Keeps the record of the last successful certification check in the SDK's own preferences:
 * certification id (url), package name (filePath), app name (fileName), SDK version (referer),
 * the server's update time (downloadedBytes) and the local time of the check (totalBytes).
 */
class DownloadPreference {

    private static final String PREF_NAME = "download_platform_certification";

    private static final String KEY_URL = "url";
    private static final String KEY_FILE_PATH = "file_path";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_REFERER = "referer";
    private static final String KEY_DOWNLOADED_BYTES = "downloaded_bytes";
    private static final String KEY_TOTAL_BYTES = "total_bytes";

    private final SharedPreferences mPreferences;

    DownloadPreference(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no record has been saved.
     */
    DownloadResource getDownloadResource() {
        if (!mPreferences.contains(KEY_URL)) {
            return null;
        }
        DownloadResource resource = new DownloadResource();
        resource.setUrl(mPreferences.getString(KEY_URL, null));
        resource.setFilePath(mPreferences.getString(KEY_FILE_PATH, null));
        resource.setFileName(mPreferences.getString(KEY_FILE_NAME, null));
        resource.setReferer(mPreferences.getString(KEY_REFERER, null));
        resource.setDownloadedBytes(mPreferences.getLong(KEY_DOWNLOADED_BYTES, 0));
        resource.setTotalBytes(mPreferences.getLong(KEY_TOTAL_BYTES, 0));
        return resource;
    }

    void saveDownloadResource(DownloadResource resource) {
        mPreferences.edit()
                .putString(KEY_URL, resource.getUrl())
                .putString(KEY_FILE_PATH, resource.getFilePath())
                .putString(KEY_FILE_NAME, resource.getFileName())
                .putString(KEY_REFERER, resource.getReferer())
                .putLong(KEY_DOWNLOADED_BYTES, resource.getDownloadedBytes())
                .putLong(KEY_TOTAL_BYTES, resource.getTotalBytes())
                .commit();
    }

    void updateReferer(String referer) {
        mPreferences.edit().putString(KEY_REFERER, referer).commit();
    }
}
