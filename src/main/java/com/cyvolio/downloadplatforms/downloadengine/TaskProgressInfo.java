package com.cyvolio.downloadplatforms.downloadengine;

import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

/**
 * 任务进度信息
 *
 */
final class TaskProgressInfo extends DownloadTaskInfo {

	/**
	 * 任务下载开始时间
	 */
	private long startTime ;

	/**
	 * 任务下载结束时间
	 */
	private long endTime ;

	/**
	 * @return the startTime
	 */
	public final long getStartTime() {
		return startTime ;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime ;
	}

	/**
	 * @return the endTime
	 */
	public final long getEndTime() {
		return endTime ;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public final void setEndTime(long endTime) {
		this.endTime = endTime ;
	}

}
