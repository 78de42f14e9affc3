/*
 * Implements every OnDownloadTaskStatusListener callback with an empty body, so a subclass can
 * override just the callbacks it cares about and inherit no-ops for the rest.
 */
package com.cyvolio.downloadplatforms.callback;

import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

import java.util.List;

/**
 * This is an adapter class for classes which are interested in retrieving DownloadTaskInfo entity from Player. 
 */
public class BasicDownloadTaskStatusListener implements OnDownloadTaskStatusListener {

	/**
	 * Left empty, so status-change notifications are ignored unless a subclass overrides this
	 * method.
	 */
	@Override
	public void onTaskStatusChangedNotify(int taskId, int taskState, int errorCode, DownloadTaskInfo taskInfo) {
	}

	@Override
	public void onAllTaskInfoObtained(int callback, int usrData, int taskNum, List<DownloadTaskInfo> tasksInfo) {
	}

	@Override
	public void onSingleTaskInfoObtained(int callback, int usrData, int taskId, int taskNum, DownloadTaskInfo taskInfo) {
	}

	/**
	 * Deletion carries no task info object, only the task id and the int passed alongside it.
	 */
	@Override
	public void onTaskDeleted(int callback, int usrData, int taskId, int taskState) {
	}

	@Override
	public void onTaskPaused(int callback, int usrData, int taskId, int taskState, DownloadTaskInfo taskInfo) {
	}

	@Override
	public void onTaskResumed(int callback, int usrData, int taskId, int taskState, DownloadTaskInfo taskInfo) {
	}

	@Override
	public void onTaskCreated(int callback, int usrData, int taskId, int taskState, DownloadTaskInfo taskInfo) {
	}

}
