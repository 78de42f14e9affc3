package com.cyvolio.downloadplatforms.downloadengine;

import android.content.Context;

import com.cyvolio.downloadplatforms.util.CommonUtils;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.entity.TaskStats;
import com.cyvolio.downloadplatforms.interfaces.IDownloadStateListener;
import com.cyvolio.downloadplatforms.interfaces.IDownloadTaskManager;
import com.cyvolio.downloadplatforms.interfaces.ITaskEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the native engine. Each query creates a fresh list, calls native code, and returns
 * whatever onSingleTaskInfoObtained or onSeedFileItemFound added before that call returned.
 */
class XLDownloader implements IDownloadTaskManager {
	private static final String tag = CommonUtils.getTag(XLDownloader.class);

	static {
		// Runs once, when the class is initialised. If the library cannot be loaded, the class
		// fails to load.
		System.loadLibrary("xl_downloadplatform");
	}

	private static Context context;
	private int mTaskId;
	private boolean initialized = false;
	private ITaskEventListener notifier = null; // message notifier
	private IDownloadStateListener msgSender = null;

	private List<DownloadTaskInfo> taskInfoList = null;
	private List<SeedFileItem> seedFileList = null;
	private Object lock = new Object();
	
	
	private static String downloadPath = null;
	
	public static Context getContext() {
		return context;
	}

	// change context
	public static void setContext(Context ctx) {
		// Call this before the first getAllTaskCount, because init receives the downloadPath built
		// here. A null ctx throws NullPointerException after context has already been replaced.
		context = ctx;
		downloadPath = "/data/data/"+context.getPackageName()+"/DownloadPlatform/";
	}

	public static void runCallback(int callback, int usrData) {
		sendMessageHandler(callback, usrData);
	}
	
	private static native void sendMessageHandler(int callback, int usrData);

	/**
	 * The constructor.
	 * 
	 * @param notifier
	 *            The object to be notified with the state.
	 * @param msgSender
	 *            The instance responsible for message sending.
	 */
	public XLDownloader(ITaskEventListener notifier, IDownloadStateListener msgSender) {
		this.notifier = notifier;
		this.msgSender = msgSender;
	}

	
	private native int getTaskInfo(int taskId);
	private native int getTaskIdByUrl(String url, int taskType);
	private native int getSeedFileInfo(String seedPath,int taskType);
	private native int getAllTasks();

	
	private native int createtaskByEttUrl(String url, String savePath,String saveName,long aPeerId, int taskType);
	private native int destroytask(int taskId, boolean deleteFile);
	private native int pausetask(int taskId);
	private native int resumetask(int taskId);
	private native int setdownloadpath(String downloadPath);
	private native int init(Context downloadService, XLDownloader downloadHelper,  String downloadPath, String logFilePath, int partnerId);
	private native int unInit();

	/**
	 * Initialises the engine only once. It returns init's result, or 4 if the engine is already
	 * initialised. The sdcard directory is created and set even when init fails.
	 */
	@Override
	public final int getAllTaskCount() {
		int result = 0;
		if(!initialized) {
			final String uiVersion = "1.0.2.5";
			final int partnerId = 0;
			result = init(context, this, downloadPath, uiVersion, partnerId);
	
			final String path = "sdcard/PFDOWNLOAD/";
			CommonUtils.createDirectory(path);			
			setdownloadpath(path);
						
			if (result == 0) {
				initialized = true;
			}
		} else
			result = 4;
		return result;
	}
	
	/**
	 * Shuts the engine down. It returns unInit's result, or 5 if the engine is not initialised.
	 * initialized stays true when unInit fails, so the call can be retried.
	 */
	@Override
	public final int getRunningTaskCount() {
		int result = 0;
		if (initialized) {
			result = unInit();
			if(result == 0)
				initialized = false;
		} else
			result = 5;
		return result;
	}


	@Override
	public final int createDownloadTask(DownloadParam param, int userData, long aExtendId) {
		// 3 is returned for a null param and for any task type other than 0 or 2. Type 0 goes to
		// the engine as 0, and type 2 as 4.
		int rtn = 3;
		if (param != null) {
			// map the task type to the engine's own task type
			switch (param.getTaskType()) {
			case 0:
				rtn = createtaskByEttUrl(param.getUrl(), param.getFilePath(),param.getFileName(), 0, 0);
				break;
			case 2:
				rtn = createtaskByEttUrl(param.getUrl(), param.getFilePath(),param.getFileName(), 0, 4);
				break;
			}
		}
		return rtn;
	}

	public final int getTaskId() {
		synchronized (lock) {
			return mTaskId;
		}
	}

	@Override
	public final int deleteDownloadTask(int taskId, boolean deleteFile, int usrData) {
		int rtn = destroytask(taskId, deleteFile);
		return rtn;
	}
	
	/**
	 * Looks up the task id for the URL and destroys that task, then keeps the id for getTaskId. An
	 * empty URL returns 3.
	 */
	@Override
	public final int createBtDownloadTask(int taskType, final String url, boolean deleteFile, int userData) {
		int rtn;
		if (CommonUtils.isUrlEmpty(url)) {
			rtn = 3;
		} else {
			final int tType = DownloadTaskUtils.toRealTaskType(taskType);
			int taskId = getTaskIdByUrl(url, tType);
			rtn = destroytask(taskId, deleteFile);
			mTaskId = taskId;
		}
		return rtn;	
	}

	
	@Override
	public final int pauseDownloadTask(int taskId, int usrData) {
		final int rtn = pausetask(taskId);
		return rtn;
	}
	
	@Override
	public final int resumeDownloadTask(int taskId, int usrData) {
		final int rtn = resumetask(taskId);
		return rtn;
	}
	
	
	@Override
	public final TaskStats getTaskStatusByUrl(String seedPath, int userData) {
		int rtn;
		final TaskStats result = new TaskStats();
		// Java monitors are reentrant, so a callback on this same thread can take lock again while
		// getSeedFileInfo runs.
		synchronized (lock) {
			seedFileList = new ArrayList<SeedFileItem>();
			rtn = getSeedFileInfo(seedPath, 5);			
			if (rtn == 0) {
				result.setPayload(seedFileList);
			}
			seedFileList = null;
		}
		// The native result code goes into speed. The payload is set only when that code is 0.
		result.setSpeed(rtn);
		return result;
	}

	@Override
	public final TaskStats getTaskStatus(int userData) {
		int rtn;
		final TaskStats result = new TaskStats();
		synchronized (lock) {
			taskInfoList = new ArrayList<DownloadTaskInfo>();
			rtn = getAllTasks();
			if (rtn == 0) {
				result.setPayload(taskInfoList);
			}
			taskInfoList = null;
		}
		result.setSpeed(rtn);
		return result;
	}

	@Override
	public final TaskStats getTaskStatusByIds(int taskId, int userData) {
		int rtn;
		final TaskStats result = new TaskStats();
		synchronized (lock) {
			taskInfoList = new ArrayList<DownloadTaskInfo>();
			rtn = getTaskInfo(taskId);
			if (rtn == 0) {
				// Only the first collected entry becomes the payload.
				result.setPayload(taskInfoList.get(0));
			}
			taskInfoList.clear();
			taskInfoList = null;
		}
		result.setSpeed(rtn);
		return result;
	}

	/**
	 * notify task state changed.
	 * 
	 * @param taskId
	 *            task id
	 * @param taskState
	 *            task state
	 * @param error
	 *            error code
	 * @return always 0
	 */
	public int taskStateChangedNotify(int taskId, int taskState, int error) {
		// Returns 0 whether or not a notifier is set.
		if (notifier != null) {
			notifier.onTaskEvent(taskId, taskState, error);
		}
		return 0;
	}


	/**
	 * receive task info from the downloader player, usually the one being invoked when get multiple tasks.
	 * 
	 * @param taskId
	 *            task id
	 * @param taskType
	 *            task type as reported by the engine
	 * @param taskState
	 *            task state
	 * @param errorCode
	 *            error code
	 * @param downloadSpeed
	 *            download speed
	 * @param downloadedSize
	 *            already downloaded size
	 * @param fileSize
	 *            file size
	 * @param startTime
	 *            start time
	 * @param endTime
	 *            end time
	 * @param fileName
	 *            file name
	 * @param savePath
	 *            file save path
	 * @param fileURL
	 *            file url
	 * @return 0 if the info was collected, 1 if no task list is being collected
	 */
	public int onSingleTaskInfoObtained(int taskId, int taskType,
			int taskState, int errorCode, int downloadSpeed,
			long downloadedSize, long fileSize, long startTime,
			long endTime, 
			String fileName, String savePath, String fileURL) {
		final int result;
		// A null list means no query is in progress, so the entry is dropped and 1 is returned.
		if (this.taskInfoList == null) {
			result = 1;
		} else {
			final TaskProgressInfo taskInfo = new TaskProgressInfo();
			taskInfo.setTaskId(taskId);
			taskInfo.setTaskType(DownloadTaskUtils.toLegacyTaskType(taskType));
			taskInfo.setTaskState(taskState);
			taskInfo.setDownloadSpeed(downloadSpeed);
			taskInfo.setErrorCode(errorCode);
			taskInfo.setFileName(fileName);
			taskInfo.setFilePath(savePath);
			taskInfo.setUrl(fileURL);
			taskInfo.setDownloadedSize(downloadedSize);
			taskInfo.setFileSize(fileSize);
			taskInfo.setStartTime(startTime);
			taskInfo.setEndTime(endTime);
			synchronized (lock) {
				taskInfoList.add(taskInfo);
			}
			result = 0;
		}
		return result;
	}
	
	/**
	 * send uniform message to outer module.
	 * 
	 * @param callback
	 *            callback id
	 * @param usrData
	 *            user data
	 */
	public void sendMessage(int callback, int usrData) {
		if (msgSender != null)
			msgSender.onTaskStatusChanged(callback, usrData);
	}



	/**
	 * receive information of seed file supported by downloader player.
	 * 
	 * @param fileName
	 *            file name
	 * @param filePath
	 *            file path
	 * @param fileSize
	 *            file size
	 * @param index
	 *            file index
	 */
	public void onSeedFileItemFound(String fileName, String filePath,
			long fileSize, int index) {
		// Only valid during getTaskStatusByUrl. At any other time seedFileList is null and add
		// throws NullPointerException.
		SeedFileItem seedFileItem = new SeedFileItem(fileName, filePath,
				fileSize, index);
		synchronized (lock) {
			seedFileList.add(seedFileItem);
		}
	}

}
