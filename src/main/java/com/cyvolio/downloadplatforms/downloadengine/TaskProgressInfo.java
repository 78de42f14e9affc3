package com.cyvolio.downloadplatforms.downloadengine;

import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

/**
 * 任务进度信息
 *
 */
final class TaskProgressInfo extends DownloadTaskInfo {

	/**
	 * 下载的字节数
	 */
	private long downloadedBytes ;

	/**
	 * 总的字节数
	 */
	private long totalBytes ;

	/**
	 * @return the downloadedBytes
	 */
	public final long getDownloadedBytes() {
		return downloadedBytes ;
	}

	/**
	 * @param downloadedBytes the downloadedBytes to set
	 */
	public final void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes ;
	}

	/**
	 * @return the totalBytes
	 */
	public final long getTotalBytes() {
		return totalBytes ;
	}

	/**
	 * @param totalBytes the totalBytes to set
	 */
	public final void setTotalBytes(long totalBytes) {
		// Stored as given. Nothing keeps downloadedBytes at or below this value, and it may be 0.
		// For example, 50 of 200 gives 25%, but a ratio needs a zero check.
		this.totalBytes = totalBytes ;
	}

}
