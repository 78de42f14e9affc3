/*
 * Core task operations that IAsynDownloader and IDownloadTaskManager both extend. They create a
 * URL task or a BitTorrent task, and pause, resume or delete a task by id. Every method takes a
 * task type and returns an int.
 */
package com.cyvolio.downloadplatforms.interfaces;

import com.cyvolio.downloadplatforms.entity.DownloadParam;

public abstract interface IDownloadTaskBase {
	public abstract int createDownloadTask(DownloadParam downParam,
			int taskType, long bucket);

	public abstract int deleteDownloadTask(int taskId, boolean isDeleteFile,
			int taskType);

	public abstract int pauseDownloadTask(int taskId, int taskType);

	/**
	 * resumeDownloadTask takes the same (taskId, taskType) pair as pauseDownloadTask.
	 */
	public abstract int resumeDownloadTask(int taskId, int taskType);

	/**
	 * 创建种子下载任务
	 * 
	 * @param taskType
	 *            任务类型
	 * @param torrentPath
	 *            种子文件路径
	 */
	public abstract int createBtDownloadTask(int taskType, String torrentPath,
			boolean deleteFile, int btFileIndex);

}
