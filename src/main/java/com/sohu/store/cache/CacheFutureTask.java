/*
 * Wraps a DownloadTask as a FutureTask that yields the given fixed result, and keeps the task
 * reachable through getTask.
 */
package com.sohu.store.cache;

import java.util.concurrent.FutureTask;

public class CacheFutureTask extends FutureTask<Object> {

    private final DownloadTask mTask;

	CacheFutureTask(DownloadTask runnable, Object result) {
		super(runnable, result);
        mTask = runnable;
	}

    DownloadTask getTask(){
        return mTask;
    }
	
}
