/*
 * Single-method callback receiving a task id and its new status code.
 */
package com.cyvolio.downloadplatforms.interfaces;

public interface IDownloadStateListener {
	/**
	 * 任务进度状态改变回调方法
	 */

	public abstract void onTaskStatusChanged(int taskId, int status);

}
