/*
 * Singleton bridge between callers and an XLDownloader. Requests posted through recDownloadTask
 * are queued on a dedicated looper thread, and its handler sends each message type to the matching
 * operation. Each task operation calls the downloader and then posts a TaskStats result to the UI
 * handler set by setHandler. The engine is also the downloader's listener, so native status
 * changes are re-posted onto the looper thread before their callback runs. getRunningTaskCount
 * quits the looper and clears the singleton, so the next getInstance builds a fresh engine and
 * thread.
 */
package com.cyvolio.downloadplatforms.downloadengine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.downloadplatforms.util.CommonUtils;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.entity.TaskStats;
import com.cyvolio.downloadplatforms.interfaces.IDownloadStateListener;
import com.cyvolio.downloadplatforms.interfaces.IDownloadTaskManager;
import com.cyvolio.downloadplatforms.interfaces.ITaskEventListener;

class DownloadEngine implements IDownloadStateListener,
		ITaskEventListener, IDownloadTaskManager {

	public static final String TAG = CommonUtils.getTag(DownloadEngine.class);

	/**
	 * Cleared by releaseLooper; getInstance then creates a new engine with its own looper thread.
	 */
	private static DownloadEngine instance = null ;

	// -1: looper not started, 0: looper starting, 1: message handler ready
	private static int msgQueueStatus = -1 ;

	/**
	 * Receives every result TaskStats; while it is null, results are not sent anywhere.
	 */
	private Handler uiHandler = null ;

	/**
	 * Bound to the LooperThread's looper and null until that thread has run, and again after
	 * releaseLooper; while null, onTaskStatusChanged drops events and recDownloadTask reports 1 or
	 * 2.
	 */
	private Handler msgHandler = null ;

	private LooperThread asynMsgThread = null ;

	IDownloadTaskManager downloader = null ;

	/**
	 * Guards msgHandler creation and msgQueueStatus updates shared between the looper thread and
	 * releaseLooper.
	 */
	private Object lock = new Object();

	private DownloadEngine(){
		// Passing this twice makes the engine both the state listener and the event listener of
		// the downloader.
		downloader = new XLDownloader(this, this);
		startLooper();
	}

	public static synchronized DownloadEngine getInstance() {
		if (instance == null) {
			instance = new DownloadEngine() ;
		}
		return instance;
	}

	/**
	 * Packs an operation result for the UI handler: state and code carry the caller's ids, speed
	 * carries the operation's return value, and progress is 0 only when that value is 0; e.g. a
	 * pause returning 5 arrives with speed 5 and progress -1.
	 */
	private void notifyTaskCallback(int what, int state, int code, int speed, Object payload) {
		TaskStats operCallback = new TaskStats() ;
		if(speed == 0) {
			operCallback.setProgress(0)	;// 设置为0，成功为0，失败为－1
		} else {
			operCallback.setProgress(-1) ;
		}
		operCallback.setState(state) ;
		operCallback.setCode(code) ;
		operCallback.setSpeed(speed) ;
		operCallback.setType(what) ;
		operCallback.setPayload(payload) ;
		if(null!=uiHandler){
			uiHandler.obtainMessage(what, operCallback).sendToTarget() ;
		}
	}

	private DownloadTaskInfo getSingleTaskInfo(int taskId){
		// Queries the downloader directly rather than through getTaskStatusByIds, so the lookup
		// posts no extra UI message; -1 is passed as user data.
		TaskStats rtnTaskCallback = downloader.getTaskStatusByIds(taskId, -1) ;
		DownloadTaskInfo taskInfo = null ;
		if(null!=rtnTaskCallback){
			// The payload must be a DownloadTaskInfo or the cast throws.
			taskInfo =(DownloadTaskInfo) rtnTaskCallback.getPayload() ;
		}
		return taskInfo ;
	}

	private synchronized void startLooper() {

		// Set to 0 before the thread starts so recDownloadTask answers 2, not 1, while the handler
		// is still being built.
		msgQueueStatus = 0 ;
		if (asynMsgThread == null){
			asynMsgThread = new LooperThread() ;
		}
		asynMsgThread.start();
	}

	/**
	 * Like notifyTaskCallback but without state, code or payload; used for count results and the
	 * ready signal.
	 */
	private void notifyErrorCallback(int what, int speed) {
		TaskStats operCallback = new TaskStats() ;
		if(speed == 0) {
			operCallback.setProgress(0)	;// 设置为0，成功为0，失败为－1
		} else {
			operCallback.setProgress(-1) ;
		}
		operCallback.setSpeed(speed) ;
		operCallback.setType(what) ;
		if(null!= uiHandler){
			uiHandler.obtainMessage(what, operCallback).sendToTarget() ;
		}
	}

	@Override
	public final int pauseDownloadTask(int taskId, int usrData){
		int rtn =  downloader.pauseDownloadTask(taskId, usrData) ;
		// Task info is read after the pause call, so the UI receives the post-pause status.
		notifyTaskCallback(64516, taskId, usrData, rtn, getSingleTaskInfo(taskId)) ;
		return  rtn ;
	}

	@Override
	public final int createBtDownloadTask(int type, String filePath, boolean deleteRes, int usrData) {

		int rtn =  downloader.createBtDownloadTask(type, filePath, deleteRes, usrData) ;
		// The new task id is read from the downloader after creation, which requires downloader to
		// be an XLDownloader.
		notifyTaskCallback(64518, ((XLDownloader) downloader).getTaskId(), usrData, rtn, null) ;
		return rtn ;
	}

	@Override
	public final int deleteDownloadTask(int taskId, boolean delRes, int usrData){

		int rtn =  downloader.deleteDownloadTask(taskId, delRes, usrData) ;
		notifyTaskCallback(64518, taskId, usrData, rtn, null) ;
		return  rtn ;
	}

	@Override
	public final int createDownloadTask(DownloadParam taskInfo, int taskCount, long usrData) {
		int rtn =  downloader.createDownloadTask(taskInfo, taskCount, usrData) ;
		DownloadTaskInfo ti = new DownloadTaskInfo() ;
		int taskId = -1 ;
		// For a null parameter taskId stays -1 and the UI gets an empty DownloadTaskInfo;
		// otherwise the assigned id is copied with type, url, path and name.
		if(null!=taskInfo){
			taskId = ((XLDownloader) downloader).getTaskId() ;
			ti.setTaskId(taskId) ;
			ti.setTaskType(taskInfo.getTaskType()) ;
			ti.setUrl(taskInfo.getUrl()) ;
			ti.setFilePath(taskInfo.getFilePath()) ;
			ti.setFileName(taskInfo.getFileName()) ;
		}
		notifyTaskCallback(64513, taskId, taskCount, rtn, ti) ;
		return rtn ;
	}

	/**
	 *  Posts the request to the message thread. Returns 0 on success, 3 for a null request,
	 *  2 while the message handler is still being set up and 1 when the looper is not running.
	 */
	public final int recDownloadTask(TaskStats operParam) {
		int rtn = 0 ;
		if(null==operParam){
			rtn = 3 ;
			return  rtn ;
		} 
		if(null!=msgHandler){
			// The request's type becomes the message what, selecting the handleMessage case below.
			msgHandler.obtainMessage(operParam.getType(), operParam).sendToTarget() ;
		}else {
			if(msgQueueStatus==0||msgQueueStatus==1){
				rtn = 2 ;
			} else{
				rtn = 1 ;
			}
		}
		return  rtn ;
	}

	@Override
	public final int getAllTaskCount() {
		//方法入口没有usrdata
		int rtn = downloader.getAllTaskCount() ;
		// The count is passed as the speed argument, so progress is 0 only when the count is 0.
		notifyErrorCallback(64514, rtn) ;
		return rtn ;
	}

	@Override
	public final TaskStats getTaskStatus(int usrdata) {

		TaskStats rtnTaskInfos = downloader.getTaskStatus(usrdata) ;
		// Task id -1 because this query covers all tasks; the returned speed and payload are
		// forwarded unchanged.
		notifyTaskCallback(64520,
				-1, usrdata, rtnTaskInfos.getSpeed(), rtnTaskInfos.getPayload()) ;
		return  rtnTaskInfos ;
	}

	@Override
	public final TaskStats getTaskStatusByIds(int taskId, int usrData) {
		TaskStats rtnTaskInfo = downloader.getTaskStatusByIds(taskId, usrData) ;
		notifyTaskCallback(64521,taskId, usrData, rtnTaskInfo.getSpeed(), rtnTaskInfo.getPayload()) ;
		return rtnTaskInfo ;
	}

	@Override
	public final TaskStats getTaskStatusByUrl(String SeedPath, int usrData) {
		TaskStats rtnSeedInfos = downloader.getTaskStatusByUrl(SeedPath, usrData) ;
		notifyTaskCallback(64522,
				-1,usrData, rtnSeedInfos.getSpeed(), rtnSeedInfos.getPayload()) ;
		return  rtnSeedInfos ;
	}

	@Override
	public final int getRunningTaskCount() {
		int rtn =downloader.getRunningTaskCount() ;
		// Ends the message looper and resets the singleton; afterwards recDownloadTask on this
		// instance returns 1.
		releaseLooper() ;
		notifyErrorCallback(64515, rtn) ;
		return  rtn ;
	}

	@Override
	public final int resumeDownloadTask(int taskId, int usrData) {
		int rtn = downloader.resumeDownloadTask(taskId, usrData) ;
		notifyTaskCallback(64517,taskId, usrData, rtn, getSingleTaskInfo(taskId)) ;
		return rtn ;
	}

	public final void setHandler(Handler mUIHandler){
		uiHandler = mUIHandler ;
	}

	@Override
	public final void onTaskStatusChanged(int event, int taskId) {
		if(null!=msgHandler){
			// Event and task id travel in arg1 and arg2, so XLDownloader.runCallback runs on the
			// looper thread; events arriving while msgHandler is null are lost.
			msgHandler.obtainMessage(64523, event, taskId).sendToTarget() ;
		}
	}

	@Override
	public final void onTaskEvent(int type, int state, int param) {
		// The first argument serves as the task id for the lookup and is also sent as the state
		// field.
		DownloadTaskInfo taskInfo=getSingleTaskInfo(type) ;
		notifyTaskCallback(64524, type, state, param, taskInfo) ;

		// Runs after the UI message is posted; taskInfo is null when the downloader returns no
		// status.
		DownloadTaskUtils.reportIfDownloadSuccess(taskInfo) ;
	}

	private synchronized void releaseLooper() {
		if(null!=msgHandler){
			// quit lets the current message finish, then Looper.loop in LooperThread returns and
			// the thread ends.
			msgHandler.getLooper().quit() ;
		}
		instance =null ;
		msgHandler = null ;
		synchronized(lock){
			msgQueueStatus = -1 ;
		}
	}

	private final class LooperThread extends Thread {

		@Override
		public final void run() {
			// prepare must come first because the no-argument Handler constructor binds to the
			// current thread's looper.
			Looper.prepare() ;
			synchronized(lock){
				if (msgHandler == null) {
					msgHandler = new Handler(){
						@Override
						public final void handleMessage(Message msg) {
							int what = msg.what ;
							Object obj = msg.obj ;
							int arg1 = msg.arg1 ;
							int arg2 = msg.arg2 ;
							TaskStats operParam = null;
							// operParam stays null for 64523, which carries its data in arg1 and
							// arg2; every other case dereferences it.
							if(obj instanceof TaskStats){
								operParam = (TaskStats) obj ;
							}
							// In each request, state holds a task id, code holds user data or a
							// count, and payload holds the request object.
							switch (what) {
								case 64513: // create download task
									createDownloadTask((DownloadParam)operParam.getPayload(), operParam.getCode(), 0) ;
									break ;
								case 64518: // delete download task
									// The payload must be a Boolean for this unboxing cast.
									deleteDownloadTask(operParam.getState(),(boolean)operParam.getPayload(), operParam.getCode()) ;
									break ;
								case 64514: // all task count
									getAllTaskCount() ;
									break ;
								case 64520: // all task infos
									getTaskStatus(operParam.getCode()) ;
									break ;
								case 64521: // one task info
									getTaskStatusByIds(operParam.getState(), operParam.getCode()) ;
									break ;
								case 64515: // running task count
									getRunningTaskCount() ;
									break ;
								case 64516: // pause task
									pauseDownloadTask(operParam.getState(), operParam.getCode()) ;
									break ;
								case 64517: // resume task
									resumeDownloadTask(operParam.getState(), operParam.getCode()) ;
									break ;
								case 64519: // bt task by url
									// Requests whose payload is not a DeleteTaskParam are ignored.
									if(operParam.getPayload() instanceof DeleteTaskParam){
										DeleteTaskParam createBtParam=(DeleteTaskParam) operParam.getPayload();
										createBtDownloadTask(createBtParam.getTaskType(),createBtParam.getUrl(),createBtParam.isDeleteFile(),operParam.getCode()) ;
									}
									break ;
								case 64522: // parse bt seed file
									getTaskStatusByUrl((String)operParam.getPayload(), operParam.getCode()) ;
									break ;
								case 64523: // run native callback
									if(downloader instanceof XLDownloader){
										XLDownloader.runCallback(arg1, arg2) ;
									}
									break ;
								default:
									break ;
							}
						}

					} ;
				}
				// Set under the same lock as msgHandler, so recDownloadTask sees readiness
				// together with the handler.
				msgQueueStatus = 1 ;
			}

			// Signals readiness to the UI with progress -1 before the loop starts processing
			// queued messages.
			notifyErrorCallback(64525, -1) ;
			Looper.loop() ;
		}
	}

}
