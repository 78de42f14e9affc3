package com.cyvolio.downloadplatforms.interfaces;

import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;

/**
 * 底层下载服务调用接口
 */
public abstract interface IXLDownloadService {
	
	/**
	 * 获得下载管理器
	 */
	public abstract IXLDownloadClient getXLDownloadClient();

	/**
	 * 初始化下载服务
	 */
	public abstract int initDownloadServices();

	/**
	 * 移除下载服务连接监听
	 */
	public abstract void removeDownloadServiceConnListener();

	/**
	 * 设置下载服务连接监听
	 */
	public abstract void setDownloadServiceListener(OnDownloadServiceConnListener listener);

	/**
	 * 卸载下载服务
	 */
	public abstract int uninitDownloadServices();
}
