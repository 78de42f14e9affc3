/*
 * Callback receiving a task id together with its state and error code.
 */
package com.cyvolio.downloadplatforms.interfaces;

public abstract interface ITaskEventListener {
	public abstract void onTaskEvent(int taskId, int state, int errorCode);
}
