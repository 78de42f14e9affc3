/*
 * Bridges the app's download database to an in-process download SDK service: it binds the service,
 * initializes it, creates or resumes tasks, and writes SDK task progress back into download rows
 * through the ContentResolver. Two static state codes sequence the work: mBindState follows
 * binding (3003 binding, 3005 connected, 3004 unbinding, 3002 disconnected) and mInitState follows
 * SDK init (1002 requested, 1003 ready, 1004 failed, 1005 uninit requested, 1006 uninit done).
 * Task requests reach the SDK only while mInitState is 1003; otherwise they trigger initialization
 * instead. SDK callbacks are keyed by URL, so mArrayList maps each URL back to its DownloadInfo
 * and row id. While tasks are active, a 200 ms timer keeps requesting all task infos until none is
 * in SDK state 0 or 1.
 */
package com.sohu.store.xunlei.downloadplatforms;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sohu.store.download.DownloadInfo;
import com.sohu.store.download.Downloads;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.StringUtil;
import com.cyvolio.downloadplatforms.XLDownloadService;
import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;
import com.cyvolio.downloadplatforms.callback.OnDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.interfaces.IXLDownloadClient;
import com.cyvolio.downloadplatforms.interfaces.IXLDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XLDownloadClientUtil {

    //~ Static fields/initializers -----------------------------------------------------------------
	public static Context mContext = null; //application context
	/**
	 * In-memory registry of URL to DownloadInfo pairs, created by initXunleiServer; every lookup
	 * and removal assumes that call already ran.
	 */
	private static ArrayList<UDItemInfo> mArrayList; 
	
    //app initialize
    private static int mInitState = 1001;
    //app bind xunlei sdk service callback
    private static int mBindState = 3001;
    //status checking timer
    private static Timer mTimer;
    private static TimerTask mTimerTask;
    /**
     * Guards against starting a second timer; it is also read by onAllTaskInfoObtained, which
     * ignores replies once polling has stopped.
     */
    private static boolean isUpdateTimerStarted = false;
    
    /**
     * Passed as usrData on every SDK request; the callbacks here never check the value they get
     * back.
     */
    private static int mTempUsrData = 10010;
    private static IXLDownloadService mXLDownloadService = null;
    
    //action for bind sdk service
    private final static String ACTION = "com.sohu.store.download.xunlei"; 
    
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. It
     * moves timer ticks off the Timer thread before the SDK is asked for all task infos.
     */
    private static Handler mTaskStatusHandler = new Handler() { 
        
    	@Override public void handleMessage(Message msg) { 
            switch (msg.what) { 
                case 2001:
                	//request info of all tasks
                	XLDownloadClientHelper.getInstence().getXLDownloadClient().getAllTaskInfos(mTempUsrData);
                	break;
                default: 
                	break;
            } 
            super.handleMessage(msg); 
        } 
    };
   
    /**
     * Pairs a download URL with its DownloadInfo so URL-keyed SDK callbacks can find the database
     * row id (mId).
     */
    private static class UDItemInfo {
        public String mUrl;
        public DownloadInfo mDownloadInfo;
        
        public UDItemInfo(String url, DownloadInfo downloadinfo) {
        	this.mUrl = url;
        	this.mDownloadInfo = downloadinfo;
        }
    }
    
    private static ServiceConnection conn = new ServiceConnection() {
    	
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	mXLDownloadService = null; 
        	mBindState = 3002;
        	
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// The cast only works because bindDownloadService restricts the intent to this app's
        	// own package, so the binder is the in-process LocalBinder.
        	XLDownloadService.LocalBinder localBinder = (XLDownloadService.LocalBinder)service; 
        	mXLDownloadService = localBinder.getXLDownloadService();
        	
        	// Init is started before the bind state becomes 3005. initDownloadService only checks
        	// the service reference, not mBindState.
        	initDownloadService();
       	 
        	mBindState = 3005;
        }
    };
    
    
    //init xunlei sdk service
    private static void initDownloadService() {
        // States 1002, 1003 and 1005 block a new init, so only the initial state 1001, a failed
        // init (1004) or a finished uninit (1006) can start one.
        if ((mXLDownloadService instanceof IXLDownloadService)
        		&& (mInitState != 1003) && (mInitState != 1002) && (mInitState != 1005)) {
        	mInitState = 1002;
        	//register listener
        	mXLDownloadService.setDownloadServiceListener(mOnDownloadServiceConnListener);
        	mXLDownloadService.initDownloadServices();
        }
    }
	
    //unregistered xunlei sdk service
    private static void uninitDownloadService() {
    	// Uninit only runs from the ready state 1003. It moves to 1005, and
    	// onDownloadServiceUninit later sets 1006.
    	if ((mXLDownloadService instanceof IXLDownloadService)
    			&& mInitState == 1003) {
    		mInitState = 1005;
    		mXLDownloadService.uninitDownloadServices();
    	}
    }
	
    //bind xunlei sdk service
    private static void bindDownloadService(Context context) {
    	// Skipping while already connected (3005) or binding (3003) prevents a second bindService
    	// with the same connection object.
    	if ((mBindState != 3005) && (mBindState != 3003)) {
    		mBindState = 3003;
    		Intent serviceIntent = new Intent();
    		serviceIntent.setAction(ACTION);
    		serviceIntent.setPackage(context.getPackageName());
    		context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
    	} 
    }
    
    //unbind xunlei sdk service
    private void unbindDownloadService(Context context) {
    	if ((mBindState == 3005) && (mBindState != 3004)) {
    		// Uninit runs before unbindService so the SDK listeners are removed while the service
    		// is still reachable.
    		mBindState = 3004;
    		uninitDownloadService();
    		context.unbindService(conn);
    		mBindState = 3002;
    		
    	}
    }
    
    
    /**
     * Finishes a download. On status 200 a name ending in "dl" is cut at its last 'd', so
     * "app.apkdl" becomes "app.apk", and the file is renamed. The row is then updated, and
     * completed statuses fire the DownloadInfo's intent.
     */
    private static void notifyDownloadCompleted(int status, boolean countRetry, int retryAfter,
            boolean gotData, String filename, String uri, String mimeType, long id) {
    	String newfilename = filename;
        if (status == 200) {
            File file = new File(filename);
            // strip the "dl" suffix and rename the downloaded file
            if (file != null && filename != null && filename.endsWith("dl")) {
                filename = filename.substring(0, filename.lastIndexOf('d'));
                newfilename = filename;
                file.renameTo(new File(filename));
            }
        }
        // The stripped name is passed on, so the database path matches the renamed file.
        notifyThroughDatabase(status, countRetry, retryAfter, gotData, newfilename, uri, mimeType,
                id);
        if (Downloads.Impl.isStatusCompleted(status)) {
    		DownloadInfo mDownloadInfo = getDownloadInfoByUrl(uri);
    		if (mDownloadInfo != null) {
    			mDownloadInfo.sendIntentIfRequested();
    		}
        }
    }
    
    /**
     * Writes the final status, file path and retry count into the row with the given id. The "dl"
     * strip is repeated here because a name that was already stripped no longer ends in "dl" and
     * passes through unchanged.
     */
    private static void notifyThroughDatabase(int status, boolean countRetry,
            int retryAfter, boolean gotData, String filename, String uri, String mimeType,
            long id) {
        ContentValues values = new ContentValues();
        values.put("status", status);//download status
        values.put("is_start_download_thread", 0);
        String name = (status == 200 && filename != null && filename.endsWith("dl")) ? 
        		filename.substring(0, filename.lastIndexOf('d')) : filename;
        values.put("_data", name);//download file name
        if(uri != null) {
        	values.put("uri", uri);
        }
        values.put("mimetype", mimeType);
        values.put("lastmod", System.currentTimeMillis());
        values.put("method", retryAfter);
        int count;
        // Failure count rules: no retry counting resets it to 0, and a retry after receiving data
        // sets 1. Otherwise the tracked count is incremented, so a stored mNumFailed of 2 becomes
        // 3, and an untracked URL gets 0.
        if (countRetry == false) {
            values.put("numfailed", 0);
        } else if (gotData) {
            values.put("numfailed", 1);
        } else {
        	count = 0;
        	DownloadInfo mDownloadInfo = getDownloadInfoByUrl(uri);
    		if (mDownloadInfo != null) {
    			count = mDownloadInfo.mNumFailed + 1;
    		}
            values.put("numfailed", count);
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri downuri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        contentResolver.update(downuri, values, null, null);
    }
    
    /**
     * Pushes SDK progress into the row found by URL in mArrayList. A URL that is not tracked
     * yields a null DownloadInfo, and the resulting exception is swallowed, so no row changes.
     */
    private static void updateStatus(Context context, String uri, int status, long filesize, long current) {
    	ContentResolver contentResolver = context.getContentResolver();
        try {
        	ContentValues values = new ContentValues();
       	 	values.put("status", status);
       	 	// A size of -1 or 0 is not written, so an unknown size from the SDK leaves the stored
       	 	// total unchanged.
       	 	if (-1 != filesize && 0 != filesize) {
       	 		values.put("total_bytes", filesize);//download file total size
       	 	}
       	 	// -1 means "leave as is"; resumeDownloadTask passes -1 for both sizes to change only
       	 	// status and control.
       	 	if (-1 != current) {
       	 		values.put("current_bytes", current);//downloaded file size
       	 	}
       	 	// Status 193, which coverStatusCode produces for SDK state 2, also sets control to 1.
       	 	if (193 == status) {
       	 		values.put("control", 1);
       	 	}
       	 	DownloadInfo mDownloadInfo = getDownloadInfoByUrl(uri);
            contentResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadInfo.mId), values, null, null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Stores the SDK task id in the row of the tracked URL. It is silently skipped, as in
     * updateStatus, when the URL is not in mArrayList.
     */
    private static void updateTaskId(Context context, String uri, int taskId) {
    	ContentResolver contentResolver = context.getContentResolver();
        try {
        	ContentValues values = new ContentValues();
       	 	values.put("xunlei_task_id", taskId);//xunlei download task id
       	 	DownloadInfo mDownloadInfo = getDownloadInfoByUrl(uri);
            contentResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadInfo.mId), values, null, null);
        } catch (Exception e) {
        }
    }
    
    //map xunlei task state to download status
    public static int coverStatusCode(int state) {
    	// Unknown SDK states fall through to 0. State 3 maps to 200, which notifyDownloadCompleted
    	// treats as the success case for renaming.
    	int taskstate = 0;
    	switch(state) {
    		case 0:
    			taskstate = 190;
    			break;
    		case 1:
    			taskstate = 192;
    			break;
    	    case 2:
    	    	taskstate = 193;
                break;
    	    case 3:
    	    	taskstate = 200;
                break;
    	    case 4:
    	    	taskstate = 491;
                break;
    	    case 5:
    	    	taskstate = 490;
                break;           
    	    default:
    	    	break;
    	}
    	return taskstate;
    }
    
    /**
     * The loop does not stop at the first hit, so with duplicate URLs the last matching entry is
     * returned; no match returns null.
     */
    private static DownloadInfo getDownloadInfoByUrl(String url) {
    	DownloadInfo mDownloadInfo = null;
    	int count = mArrayList.size();
    	for(int i=0; i<count; i++) {
    		UDItemInfo iteminfo = mArrayList.get(i);
    		if(StringUtil.equals(url, iteminfo.mUrl)) {
    			mDownloadInfo = iteminfo.mDownloadInfo;
    		}
    	}
    	return mDownloadInfo;
    }
    
    /**
     * Removes only the first entry whose stored URL is a suffix of the given url.
     */
    private static void removeUDArrayItemByUrl(String url) {
    	for (int i=0; i<mArrayList.size(); i++) {
    		UDItemInfo iteminfo = mArrayList.get(i);
    		if (url.endsWith(iteminfo.mUrl)) {
    			mArrayList.remove(i);
    			break;
    		}
    	}
    }
    
    // init process: bind or init download service
    public static boolean initXunleiServer(Context context) {
    	// Only the first context is kept. It is the one later used by every callback's database
    	// update.
    	if (mContext == null) {
    		mContext = context;
    	}
    	if (mArrayList == null) {
    		mArrayList = new ArrayList<UDItemInfo>();
    	}
    	// When already ready, nothing happens. When bound, init starts directly. Otherwise binding
    	// starts, and init follows in onServiceConnected. The return value is always true.
    	if (mInitState != 1003) {
    		if (mBindState == 3005) {
    			initDownloadService();
    		} else {
    			bindDownloadService(context);
    		}
    	}
    	return true;
    }
    
    //unregister xunlei sdk service
    public static boolean uninitXunleiServer() {
    	// The timer is stopped first so no poll reaches the SDK while it is being torn down.
    	stopUpdateTimerTask();
		uninitDownloadService();
    	//clear download list
    	mArrayList.clear();
		return true;
    }
	
    
    //start UpdateTimerTask
    public static void startUpdateTimerTask() {
    	if(!isUpdateTimerStarted) {
    		// A new Timer is built on each start because a cancelled Timer cannot schedule again.
    		mTimer = new Timer();
    		mTimerTask=new TimerTask() {
    			@Override 
                public void run() {
    				// Ticks before the SDK is ready are dropped instead of queued.
    				if (mInitState == 1003) {
		    			Message msg = mTaskStatusHandler.obtainMessage();
		                msg.what = 2001;
		                msg.sendToTarget();
    				}
    			}
    		};
    		isUpdateTimerStarted = true;
    		// First run is immediate (delay 0), then every 200 ms until stopUpdateTimerTask.
    		mTimer.schedule(mTimerTask,0,200); //update every 200ms
    	}
    }
   
    //stop UpdateTimerTask
    public static void stopUpdateTimerTask() {
    	// The instanceof checks serve as null checks, so stopping twice, or before any start, is
    	// harmless.
    	if(mTimer instanceof Timer) {
    		mTimer.cancel();
    		mTimer.purge();
    		mTimer = null;
    	}
    	if (mTimerTask instanceof TimerTask) {
    		mTimerTask.cancel();
    		mTimerTask = null;
    	}
    	// Clearing the flag lets the next startUpdateTimerTask build a fresh timer.
    	isUpdateTimerStarted = false;
    }
    
    //execute download task: resume an existing task or create a new one
    public static void exeDownloadTask(Context context, String uri, DownloadInfo downloadinfo) {
    	// Whitespace-only or empty URLs are ignored without any callback.
    	if (!StringUtil.isEmptyOrWhitespace(uri)) {
    		DownloadInfo mDownloadInfo = getDownloadInfoByUrl(uri);
    		int taskid = downloadinfo.mXunleiTaskId;
    		// A task id other than -1 or 0 means the SDK already has a task. The URL is registered
    		// if missing and the task is resumed. Otherwise any stale entry is dropped and a fresh
    		// task is created.
    		if ( -1 != taskid && 0 != taskid) {
    			if (mDownloadInfo == null) {
    				UDItemInfo iteminfo = new UDItemInfo(uri, downloadinfo);
    				mArrayList.add(iteminfo);
    			}
    			resumeDownloadTask(context, taskid, uri);
    		} else {
    			removeUDArrayItemByUrl(uri);
    			createNewDownloadTask(context, uri, downloadinfo);
    		}	
    	}
	}
   
    
    //new download task 
    public static void createNewDownloadTask(Context context, String uri, DownloadInfo downloadinfo) {
    	if (!StringUtil.isEmptyOrWhitespace(uri)) {
	    	// If the SDK is not ready, this only starts initialization. No task is created and the
	    	// URL is not registered, so the caller must request the download again.
	    	if(mInitState == 1003) {
	    		UDItemInfo iteminfo = new UDItemInfo(uri, downloadinfo);
	    		mArrayList.add(iteminfo);
	    		DownloadParam downloadparam = new DownloadParam();
	    		File sdPath = Environment.getExternalStorageDirectory();
	    		File sohuDir = new File(sdPath.getPath() + "/sohu.wrestore/download");
	            if (!sohuDir.isDirectory()) {
	            	// A failed mkdirs is ignored and the task is still created with that path.
	            	if(!sohuDir.mkdirs()) {
	            	}
	            }
	    		downloadparam.setTaskType(0);
	    		downloadparam.setUrl(uri);
	    		downloadparam.setFilePath(sohuDir.getPath());
	    		// The SDK id arrives later in onTaskCreated, which stores it in the row via
	    		// updateTaskId.
	    		mXLDownloadService.getXLDownloadClient().createDownloadTask(downloadparam, mTempUsrData);
	    	} else {
	    		initXunleiServer(context);
	    	}
    	}
    }

    //pause download
	public static int pauseDownloadTask(int taskid) {
        int errorcode = XLDownloadClientHelper.getInstence().getXLDownloadClient().pauseDownloadTask(taskid, mTempUsrData);
        return errorcode;
    }
	
	/**
	 * resume download
	 *
	 * @param context context
	 * @param taskid task id
	 * @param downloadurl download url
	 */
	public static int resumeDownloadTask(Context context, int taskid, String downloadurl) {
		// 491 is returned when the SDK is not ready. In that case init is triggered and the row is
		// marked 193 (with control 1) so it can be resumed later.
		int errorcode = 491;
		if (mInitState != 1003) {
			initXunleiServer(context);
	    	updateStatus(mContext, downloadurl, 193, -1, -1);
		} else {
			errorcode = XLDownloadClientHelper.getInstence().getXLDownloadClient().resumeDownloadTask(taskid, mTempUsrData);
			// SDK success 0 is reported as 200; any other SDK error code is returned unchanged.
			if (errorcode == 0) {
				errorcode = 200;
			}
		}
		return errorcode;
    }

	/**
	 * delete task
	 *
	 * @param taskid task id
	 * @param modset whether to delete the file
	 */
	public static int deleteDownloadTask(int taskid, boolean modset) {
        // modset is passed to the SDK as its delete-file flag; this class always passes false when
        // cleaning up finished tasks.
        int errorcode = XLDownloadClientHelper.getInstence().getXLDownloadClient().deleteDownloadTask(taskid, mTempUsrData, modset);
        return errorcode;
    }
	
	/**
	 * get single task info
	 *
	 * @param taskid task id 
	 */
	public static int getSingleDownloadTaskInfo(int taskid) {
        int errorcode = XLDownloadClientHelper.getInstence().getXLDownloadClient().getTaskInfoById(taskid, mTempUsrData);
        return errorcode;
    }

	//get all task info
	public static int getAllDownloadTaskInfo() {
        int errorcode = XLDownloadClientHelper.getInstence().getXLDownloadClient().getAllTaskInfos(mTempUsrData);
        return errorcode;
    }
    
	
    /**
     * Receives SDK task callbacks and translates them into row updates and registry changes. Every
     * update uses mContext, so initXunleiServer must have set it.
     */
    public static OnDownloadTaskStatusListener mOnDownloadTaskStatusListener = new OnDownloadTaskStatusListener() {
		
		@Override
		public void onTaskStatusChangedNotify(int taskId, int errorCode,
					int curState, DownloadTaskInfo downTaskInfo) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onTaskStatusChangedNotify msg, taskId = " + taskId);
			updateStatus(mContext, downTaskInfo.getUrl(), coverStatusCode(downTaskInfo.getTaskState()),
	    			  downTaskInfo.getFileSize(), downTaskInfo.getDownloadedSize());
			// State 3 completes the download: the file is finalized, the SDK task is deleted while
			// keeping the file, and the URL leaves the registry. States 4 and 5 drop the URL, and
			// 5 also deletes the task.
			if (3 == curState) {
        	  DownloadInfo mDownloadInfo = getDownloadInfoByUrl(downTaskInfo.getUrl());
        	  if (mDownloadInfo != null) {
        	  notifyDownloadCompleted(coverStatusCode(curState),
          			false, 0, false, downTaskInfo.getFilePath() + "/" + downTaskInfo.getFileName(), downTaskInfo.getUrl(), null, mDownloadInfo.mId);
        	  }
        	  deleteDownloadTask(taskId, false);
        	  removeUDArrayItemByUrl(downTaskInfo.getUrl());
        	  
          } else if (4 == curState) {
        	  removeUDArrayItemByUrl(downTaskInfo.getUrl());
          } else if (5 == curState) {
        	  removeUDArrayItemByUrl(downTaskInfo.getUrl());
        	  deleteDownloadTask(taskId, false);
          }
		}
		
		@Override
		public void onTaskResumed(int taskId, int usrData, int state,
				int errorCode, DownloadTaskInfo downTaskInfo) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onTaskResumed msg, taskId = " + taskId);
			// A resumed task restarts polling, which the all-done check may have stopped.
			startUpdateTimerTask();
		}
		
		@Override
		public void onTaskPaused(int taskId, int usrData, int state,
				int errorCode, DownloadTaskInfo downTaskInfo) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onTaskPaused msg, taskId = " + taskId);
		}
		
		@Override
		public void onTaskDeleted(int taskId, int usrData, int state,
				int errorCode) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onTaskDeleted msg, state = " + state);
		}
		
		@Override
		public void onTaskCreated(int taskId, int usrData, int state,
				int errorCode, DownloadTaskInfo downTaskInfo) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onTaskCreated msg, state = " + state);
			// On success the row first gets the task id, then its initial status, and polling
			// starts so progress keeps flowing.
			if(state==0) {
				updateTaskId(mContext, downTaskInfo.getUrl(), taskId);
				updateStatus(mContext, downTaskInfo.getUrl(), coverStatusCode(downTaskInfo.getTaskState()),
				 		  downTaskInfo.getFileSize(), downTaskInfo.getDownloadedSize());
				startUpdateTimerTask();
			 }
		}
		
		@Override
		public void onSingleTaskInfoObtained(int taskId, int usrData, int state,
				int errorCode, DownloadTaskInfo downTaskInfo) {
			if(state==0) {
	    		  updateStatus(mContext, downTaskInfo.getUrl(), coverStatusCode(downTaskInfo.getTaskState()),
	    				  downTaskInfo.getFileSize(), downTaskInfo.getDownloadedSize());
	    	 }
		}
		
		@Override
		public void onAllTaskInfoObtained(int usrData, int state, int errorCode,
				List<DownloadTaskInfo> tasksInfo) {
			GlobalUtil.logV("mOnDownloadTaskStatusListener : handle onAllTaskInfoObtained msg, state = " + state);
			// Replies that arrive after polling stopped are ignored.
			if(state == 0  && isUpdateTimerStarted) {
	    		  boolean isAllTaskDone = true;
	    		  for (DownloadTaskInfo taskinfo : tasksInfo) {
	    			  // Tasks in SDK states 0 or 1 keep polling alive; any other state counts as
	    			  // done.
	    			  if (1 == taskinfo.getTaskState()
	    					  || 0 == taskinfo.getTaskState()) {
	    				  isAllTaskDone = false;
	    			  }
	    			  updateStatus(mContext, taskinfo.getUrl(), coverStatusCode(taskinfo.getTaskState()),
	    					  taskinfo.getFileSize(), taskinfo.getDownloadedSize());
	    		  }
	    		  if (isAllTaskDone) {
	    			// all is done, so ready to stop timer
	    			  stopUpdateTimerTask();
	    		  }
	    	 }
		}
	}; 
    
    //listener for xunlei download sdk init and uninit callbacks
    private static OnDownloadServiceConnListener mOnDownloadServiceConnListener = 
    		new OnDownloadServiceConnListener() {     
         /* (non-Javadoc)
         * @see com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener#onDownloadServiceInit(int, int)
         */
        @Override
        public void onDownloadServiceInit(int state, int errorCode) {
            if (state == 0) {
            	// The helper gets the client first, since the pause, resume, delete and query
            	// methods all reach the SDK through it.
            	XLDownloadClientHelper.getInstence().setXLDownloadClient(mXLDownloadService.getXLDownloadClient());
        		//set callback listener for download tasks
            	if(mXLDownloadService.getXLDownloadClient() instanceof IXLDownloadClient) {
            		mXLDownloadService.getXLDownloadClient().setDownloadTaskStausListener(mOnDownloadTaskStatusListener);
            	}
            	// An immediate all-tasks query is queued, so rows refresh without waiting for the
            	// timer.
            	Message msg = mTaskStatusHandler.obtainMessage();
                msg.what = 2001;
                msg.sendToTarget();
        		mInitState = 1003;
            } else {
	            // Error code 4 is handled like success for the state, but the client and listener
	            // setup above is skipped.
	            if (errorCode!=4) {
	    	       mInitState = 1004;
	            } else {
	            	mInitState = 1003;	
	            }
            }
        }

        /* (non-Javadoc)
         * @see com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener#onDownloadServiceUninit(int, int)
         */
        @Override
        public void onDownloadServiceUninit(int state, int errorCode) {
            if (state == 0) {
            	// Removing listeners and clearing the helper client stops further callbacks. State
            	// 1006 then allows initDownloadService to run again.
            	XLDownloadClientHelper.getInstence().getXLDownloadClient().removeAllDownloadTaskStatusListener();
            	mXLDownloadService.removeDownloadServiceConnListener();
            	XLDownloadClientHelper.getInstence().setXLDownloadClient(null);
            	mInitState = 1006;
            } 
        }
    };

}
