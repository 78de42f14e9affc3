/*
 * Mutable snapshot of one download task. It holds identity (taskId, taskType, url), target file
 * (name, path), progress (downloadedSize against fileSize, plus downloadSpeed) and outcome
 * (taskState, errorCode). The copy constructor copies another snapshot field by field through the
 * setters. The copy's primitive fields therefore stay fixed while the source keeps changing. Its
 * String fields share references, which is harmless because String is immutable.
 */
package com.cyvolio.downloadplatforms.entity;

/**
 * 下载任务信息
 * 
 */
public class DownloadTaskInfo {
	private int downloadSpeed;
	/**
	 * Sizes are long, so files larger than 2 GB fit, while downloadSpeed is an int.
	 */
	private long downloadedSize;
	private int errorCode;
	private String fileName;
	private String filePath;
	private long fileSize;
	private int taskId;
	private int taskState;
	private int taskType;
	private String url;

	public DownloadTaskInfo() {
		super();
	}

	public DownloadTaskInfo(DownloadTaskInfo info) {
		super();
		// instanceof is false for null. Passing null therefore yields an object with every field
		// at 0 or null instead of throwing. For any non-null argument the test is always true.
		if (info instanceof DownloadTaskInfo) {
			// Each value goes through its setter, so a subclass overriding a setter also sees the
			// copied value.
			setDownloadedSize(info.getDownloadedSize());
			setDownloadSpeed(info.getDownloadSpeed());
			setErrorCode(info.getErrorCode());
			setFileName(info.getFileName());
			setFilePath(info.getFilePath());
			setFileSize(info.getFileSize());
			setTaskId(info.getTaskId());
			setTaskState(info.getTaskState());
			setTaskType(info.getTaskType());
			setUrl(info.getUrl());
		}
	}

	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getTaskId() {
		return taskId;
	}

	public int getTaskState() {
		return taskState;
	}

	public int getTaskType() {
		return taskType;
	}

	public String getUrl() {
		return url;
	}

	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
