/*
 * Plain mutable record of one downloadable resource: its name, save path, referer, URL and the
 * byte counts so far and in total. Every accessor is final, so a subclass cannot override it. The
 * setters store values as given, with no check that downloadedBytes stays at or below totalBytes.
 */
package com.cyvolio.downloadplatforms.entity;

import com.cyvolio.downloadplatforms.util.CommonUtils;

/**
 * 下载的资源信息
 * 
 */
public class DownloadResource {
	private String fileName;
	private String filePath;
	private String referer;
	private String url;
	/**
	 * Both counters are long and start at 0. For example, 512 downloaded of 2048 total means a
	 * quarter of the resource is present. While totalBytes is still 0, no ratio can be formed from
	 * them.
	 */
	private long downloadedBytes;
	private long totalBytes;
	
	private static final String TAG = CommonUtils.getLogTag(DownloadResource.class);
	
	public final long getDownloadedBytes() {
		return downloadedBytes;
	}

	public final long getTotalBytes() {
		return totalBytes;
	}

	public final String getUrl() {
		return url;
	}

	public final void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public final String getFileName() {
		return fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final String getReferer() {
		return referer;
	}

	public final void setReferer(String referer) {
		this.referer = referer;
	}
}
