/*
 * Each public report method builds a query string and passes it to send, which queues one GET on a
 * single daemon worker. Reports therefore go out one at a time, in the order they were made, never
 * block the caller and do not keep the process alive. The singleton holds no context, so the
 * context given to getInstance is ignored.
 */
package com.cyvolio.downloadplatforms.util;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends usage statistics to the SDK's host: engine start, task creation and finished downloads.
 * Each report is sent on a background thread; any failure is dropped and never reaches the
 * caller.
 */
public final class DownloadReporter {

    private static final String TAG = CommonUtils.getTag(DownloadReporter.class);

    private static final String REPORT_URL = "http://verify.m.downloadsdk.example/report";

    private static DownloadReporter sInstance;

    /**
     * There is only one worker, so a slow or hanging request delays every report queued after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadReporter() {
    }

    public static synchronized DownloadReporter getInstance(Context context) {
        // The instance is created on the first call; synchronized makes concurrent first calls
        // share that one instance.
        if (sInstance == null) {
            sInstance = new DownloadReporter();
        }
        return sInstance;
    }

    /**
     * The engine has started for this app.
     */
    public void report(String licence, String packageName, String appName, String sdkVersion) {
        send("type=init&license_code=" + encode(licence) + "&app_id=" + encode(packageName)
                + "&app_name=" + encode(appName) + "&version=" + encode(sdkVersion));
    }

    /**
     * A task has been created.
     */
    public void report(String licence, String appName, String taskUrl) {
        send("type=task&license_code=" + encode(licence) + "&app_name=" + encode(appName)
                + "&url=" + encode(taskUrl));
    }

    /**
     * A task has ended; averageSpeed is -1 for a failed one.
     */
    public void reportDownload(String appKey, String url, long startTime, long endTime,
            long fileSize, String fileSuffix, long averageSpeed) {
        send("type=download&app_key=" + encode(appKey) + "&url=" + encode(url)
                + "&start_time=" + startTime + "&end_time=" + endTime + "&file_size=" + fileSize
                + "&file_suffix=" + encode(fileSuffix) + "&average_speed=" + averageSpeed);
    }

    private static String encode(String value) {
        // Null becomes an empty value, so a missing field still sends its key, as in "app_name=".
        return value == null ? "" : URLEncoder.encode(value);
    }

    private void send(final String query) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(REPORT_URL + "?" + query).openConnection();
                    // Reading the response code is what makes the request go out. The code itself
                    // is discarded, so a non-200 answer is not logged as a failure.
                    connection.getResponseCode();
                } catch (Exception e) {
                    Log.d(TAG, "report not sent: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
