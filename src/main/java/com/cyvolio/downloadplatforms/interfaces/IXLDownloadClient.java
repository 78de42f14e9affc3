/*
 * Client-side task API. It creates, pauses, resumes and deletes tasks and queries their info, each
 * call keyed by a task type and returning an int. It also adds and removes status listeners, one
 * at a time or all at once.
 */
package com.cyvolio.downloadplatforms.interfaces;

import com.cyvolio.downloadplatforms.callback.OnDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.entity.DownloadParam;

public interface IXLDownloadClient {

	public abstract int createDownloadTask(DownloadParam param,
			int taskType);

	/**
	 * Arguments run taskId, taskType, deleteFile. IDownloadTaskBase.deleteDownloadTask instead
	 * puts the delete flag before the type.
	 */
	public abstract int deleteDownloadTask(int taskId, int taskType,
			boolean deleteFile);

	public abstract int getAllTaskInfos(int taskType);

	public abstract int getTaskInfoById(int taskId, int taskType);

	public abstract int pauseDownloadTask(int taskId, int taskType);

	public abstract void removeAllDownloadTaskStatusListener();

	/**
	 * Unlike the void setter, removal returns a boolean.
	 */
	public abstract boolean removeDownloadTaskStausListener(
			OnDownloadTaskStatusListener listener);

	public abstract int resumeDownloadTask(int taskId, int taskType);

	public abstract void setDownloadTaskStausListener(
			OnDownloadTaskStatusListener listener);

}
