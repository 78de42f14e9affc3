/*
 * Asynchronous downloader contract. It adds lifecycle calls (init with an Android Context, and
 * uninit), connection and task-status listener registration, and BT seed parsing to the base task
 * operations. Its queries return only an int, never task data.
 */
package com.cyvolio.downloadplatforms.interfaces;

import android.content.Context;

import com.cyvolio.downloadplatforms.callback.OnDownloadTaskStatusListener;

public interface IAsynDownloader extends IDownloadTaskBase {

	public abstract int getAllTaskInfos(int taskType);

	public abstract int getTaskInfoById(int taskId, int taskType);

	public abstract int init(Context context);

	public abstract int parseBtSeedFile(String seedPath, int taskType);

	public abstract int setConnListener(IDownloadConnector connector);

	public abstract int setDownloadListener(
			OnDownloadTaskStatusListener listener);

	public abstract int uninit();

}
