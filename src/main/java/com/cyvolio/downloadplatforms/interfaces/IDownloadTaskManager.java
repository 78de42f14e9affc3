/*
 * Extends the base task operations with task counts and three status lookups returning TaskStats.
 * The lookups find a task by id alone, by type then id, or by URL then type.
 */
package com.cyvolio.downloadplatforms.interfaces;

import com.cyvolio.downloadplatforms.entity.TaskStats;

/**
 * 封装下载中心的一些查询方法和监听方法
 * 
 */
public interface IDownloadTaskManager extends IDownloadTaskBase {
	/**
	 * 获取任务数量
	 */
	public abstract int getAllTaskCount();
	
	/**
	 * 获取正在运行的任务数
	 */
	public abstract int getRunningTaskCount();
	/**
	 * Unlike getTaskStatusByIds, this lookup takes no task type.
	 */
	public abstract TaskStats getTaskStatus(int _taskid);//获取任务的状态
	/**
	 * 根据任务类型和id获得任务的状态信息
	 */
	public TaskStats getTaskStatusByIds(int taskType,int _taskid);
	
	/**
	 * 根据url来获得下载状态信息
	 */
	public TaskStats getTaskStatusByUrl(String url,int taskType);
}
