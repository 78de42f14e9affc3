package com.cyvolio.downloadplatforms.callback;

import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

import java.util.List;

/**
 * The listener interface for receiving downloadTaskInfo entity from Player.
 *
 */
public interface OnDownloadTaskStatusListener
{

	/**
	 * Listen to a message sent from downloader player, usually which task has changed status.
	 * 
	 *@param taskId  task id changed status 
	 *@param taskState task status
	 *@param errorCode error code
	 *@param taskInfo the task detail info
	 */
	public void onTaskStatusChangedNotify(int taskId, int taskState, int errorCode, DownloadTaskInfo taskInfo);

	/**
	 * Receive task info from downloader player, usually when get multiple tasks.
	 * 
	 *@param callback the callback id
	 *@param usrData custom data
	 *@param count task count
	 *@param tasksInfo array list which contains all loaded tasks info
	 */
	public void onAllTaskInfoObtained(int callback, int usrData, int count, List<DownloadTaskInfo> tasksInfo);

	/**
	 * Receive task info from downloader player, usually when get a single task.
	 *
	 *@param callback the callback id
	 *@param usrData custom data
	 *@param taskId task id 
	 *@param taskType task type
	 *@param taskInfo the task detail info
	 */
	public void onSingleTaskInfoObtained(int callback, int usrData, int taskId, int taskType, DownloadTaskInfo taskInfo);

	/**
	 * Receive task stop msg from downloader player.
	 *
	 *@param callback the callback id
	 *@param usrData custom data
	 *@param taskId task id
	 *@param taskType task type
	 *@param taskInfo the task detail info
	 */
	public void onTaskPaused(int callback, int usrData, int taskId, int taskType, DownloadTaskInfo taskInfo);

	/**
	 * Receive task start msg from downloader player.
	 *
	 *@param callback the callback id
	 *@param usrData custom data
	 *@param taskId task id
	 *@param taskType task type
	 *@param taskInfo the task detail info
	 */	
	public void onTaskResumed(int callback, int usrData, int taskId, int taskType, DownloadTaskInfo taskInfo);


	/**
	 * Receive task delete msg from downloader player.
	 *
	 *@param callback the callback id
	 *@param usrData custom data
	 *@param taskId task id
	 *@param taskType task type
	 */	
	public void onTaskDeleted(int callback, int usrData, int taskId, int taskType);
		
		/**
		 * Receive task create msg from downloader player.
		 *
		 *@param callback the callback id
		 *@param usrData custom data
		 *@param taskId task id
		 *@param taskType task type
		 *@param taskInfo the task detail info
		 */	
	public void onTaskCreated(int callback, int usrData, int taskId, int taskType, DownloadTaskInfo taskInfo);
}
