/*
 * Runnable that downloads one request's resource on the calling thread and reports to
 * CacheManager. It reports success only when a non-empty file exists, and failure otherwise. The
 * constructor wraps this runnable in a CacheFutureTask. start hands that wrapper to ThreadManager,
 * and cancel cancels the same wrapper.
 */
package com.sohu.store.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 只管下载和存储
 */
public class DownloadTask implements Runnable {
    private final CacheManager mCacheManager;
    private final Context mContext;
    final RequestInfo mTaskInfo;

    private final CacheFutureTask mTask;

    /**
     * 初始化一个下载的任务
     */
    protected DownloadTask(Context context, CacheManager cacheManager, RequestInfo task) {
        // All three arguments are required. Any null throws IllegalArgumentException before a
        // field is set.
        if (context == null || cacheManager == null || task == null) {
            throw new IllegalArgumentException();
        }
        this.mContext = context;
        this.mCacheManager = cacheManager;
        this.mTaskInfo = task;
        this.mTask = new CacheFutureTask(this, null);
    }

    /**
     * 取消Task的执行
     */
    void cancel() {
        mTask.cancel(true);
    }
    
    RequestInfo getTaskInfo() {
    	return mTaskInfo;
    }

    @Override
    public void run() {
    	Downloader downloader = new Downloader(mContext);
        File file = downloader.downloadFile(
        		mTaskInfo.mUri,
        		mTaskInfo.mType,
        		mTaskInfo.mResMethod,
        		mTaskInfo.mPostValues);
        Log.e("log","DownloadTask==>Start Download: " + mTaskInfo.mUri);
        Log.e("log","DownloadTask==>Start Download mPostValues: " + mTaskInfo.mPostValues);
        
        // A null, missing or zero-length file all count as failure.
        if (file != null && file.exists() && file.length() > 0) {
            mCacheManager.onDownloadSuccess(mTaskInfo, file);
        } else {
            mCacheManager.onDownloadFailed(mTaskInfo);
        }
    }
    
    protected void start() {
        ThreadManager.exec(mTask);
    }
}
