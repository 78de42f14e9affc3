/*
 * Mutable holder for the task type, file name, save path and URL handed to createDownloadTask when
 * a plain download task is created. It stores whatever it is given and checks nothing itself.
 */
package com.cyvolio.downloadplatforms.entity;

/**
 * 下载任务参数，调用createDownloadTask 生成普通下载任务时使用。
 */
public class DownloadParam {
	private String fileName;
	private String filePath;
	private String url;
	private int taskType;

	/**
	 * Leaves the strings null and taskType at 0, which equals DownloadType.ETT_URL, so callers
	 * fill the fields through the setters.
	 */
	public DownloadParam() {

	}

	/**
	 * @param fileName
	 *            文件名
	 * @param filePath
	 *            保存路径
	 * @param url
	 *            下载地址
	 */
	public DownloadParam(int taskType, String fileName, String filePath,
			String url) {
		// taskType is stored first, though it is the first constructor argument; the other three
		// are copied in the order given.
		super();
		this.taskType = taskType;
		this.fileName = fileName;
		this.filePath = filePath;
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getTaskType() {
		return taskType;
	}

	public String getUrl() {
		return url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
