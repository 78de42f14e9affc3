/*
 * Gates a download engine behind a license check, then passes task commands to it and task events
 * back to registered listeners. initDownloadService checks the arguments, then either trusts a
 * cached certification record in DownloadPreference or runs an online VerifyRequestTask. On
 * success it registers with DownloaderBinder, and onDownloaderCreate attaches both callback
 * objects and calls init; that callback moves mServiceStatus to INIT_SUCCESS. Task commands run
 * only in that state. A per-task map of operation flags rejects a repeat pause, resume, delete or
 * single-info query while the earlier one is still OPERATING.
 */
package com.cyvolio.downloadplatforms;

import android.content.Context;

import com.cyvolio.downloadplatforms.DownloadClientConstant.DownloadOperateEvent;
import com.cyvolio.downloadplatforms.DownloadClientConstant.DownloadServiceStatus;
import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;
import com.cyvolio.downloadplatforms.callback.OnDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.downloadengine.DownloaderBinder;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadResource;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.entity.SyncState;
import com.cyvolio.downloadplatforms.interfaces.IAsynDownloader;
import com.cyvolio.downloadplatforms.interfaces.IDownloadConnector;
import com.cyvolio.downloadplatforms.misc.DownloadConstant.DownloadResult;
import com.cyvolio.downloadplatforms.util.AuthResponseParser;
import com.cyvolio.downloadplatforms.util.CommonUtils;
import com.cyvolio.downloadplatforms.util.DownloadReporter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XLDownloadClient implements DownloadClientApi {

	private static final String TAG = CommonUtils.getTag(XLDownloadClient.class);

	private Context mContext = null;

	private DownloadPreference mDownloadPref;

	/**
	 * Lifecycle state, written by initDownloadService, uninitDownloadService and the connection
	 * callbacks; every task command returns 5 unless it is INIT_SUCCESS.
	 */
	private DownloadServiceStatus mServiceStatus = DownloadServiceStatus.UNKONW;

	private IAsynDownloader mDownloader;

	/**
	 * Set to SUCCESS or FAILED when verification finishes, and to FAILED when initDownloadService
	 * fails synchronously; read only through getDownloadServiceVerificationState.
	 */
	private DownloadResult mVerificationState = DownloadResult.UNKNOW;

	/**
	 * Set when initialisation starts and cleared on init failure or on a successful uninit.
	 */
	private String mCertificationId = null;

	/**
	 * Milliseconds, compared with the difference of two System.currentTimeMillis values: a cached
	 * certification checked more than five days ago is verified online again.
	 */
	private static final long CERTIFICATION_DEADLINE = 432000000;

	/**
	 * Task id to operation key to flag; entries are created lazily by commands and callbacks and
	 * removed only when a delete succeeds.
	 */
	private Map<Integer, Map<Integer, DownloadOperateEvent>> mTaskOperateStatusMap = new HashMap<Integer, Map<Integer, DownloadOperateEvent>>();

	private OnDownloadServiceConnListener mServiceConnListener = null;
	/**
	 * A set, so registering the same listener twice keeps one entry and it is notified once per
	 * event.
	 */
	private Set<OnDownloadTaskStatusListener> mTaskStatusListeners = new HashSet<OnDownloadTaskStatusListener>();

	/**
	 * The preference store is built from the same context that is later handed to the downloader's
	 * init.
	 */
	XLDownloadClient(Context context) {
		mContext = context;
		mDownloadPref = new DownloadPreference(context);
	}

	/**
	 * Always returns a new map with all four keys at UNKNOW, so the first command of each kind on
	 * a task passes the OPERATING check.
	 */
	private Map<Integer, DownloadOperateEvent> createTaskOperateStatusMap() {
		// Operation keys: 22001 pause, 22002 resume, 22003 delete, 22004 get single task info
		Map<Integer, DownloadOperateEvent> resultMap = new HashMap<Integer, DownloadOperateEvent>();
		resultMap.put(22001, DownloadOperateEvent.UNKNOW);
		resultMap.put(22002,
				DownloadOperateEvent.UNKNOW);
		resultMap.put(22003,
				DownloadOperateEvent.UNKNOW);
		resultMap.put(22004,
				DownloadOperateEvent.UNKNOW);
		return resultMap;
	}

	/**
	 * Returns null if any argument is empty; otherwise builds a query with the license code,
	 * package name, URL-encoded app name, OS, encoded OS version and library version, where
	 * certificationId and packageName go in unencoded.
	 */
	private String generateCheckCertificationIdUrl(String certificationId,
			String packageName, String appName) {
		String url = null;
		if (CommonUtils.isEmpty(certificationId)
				|| CommonUtils.isEmpty(packageName)
				|| CommonUtils.isEmpty(appName)) {
			url = null;
		} else {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("http://verify.m.downloadsdk.example/allowcode");
			urlBuilder.append("?").append("license_code=")
					.append(certificationId).append("&").append("app_id=")
					.append(packageName).append("&").append("app_name=")
					.append(URLEncoder.encode(appName)).append("&")
					.append("os=").append("android").append("&")
					.append("os_version=")
					.append(URLEncoder.encode(CommonUtils.getOsVersion()))
					.append("&").append("version=");
			mContext.getApplicationContext();
			urlBuilder.append(CommonUtils.getVersion());
			url = urlBuilder.toString();
		}
		return url;
	}

	/**
	 * Failure goes through the same connection callback as an engine init failure, so the service
	 * listener receives (-1, errorCode) and status becomes INIT_FAIL; success only registers with
	 * DownloaderBinder and waits for onDownloaderCreate.
	 */
	private void onDownloadServiceVerificationDone(
			boolean isVerificationSuccess, int errorCode) {
		if (isVerificationSuccess) {
			mVerificationState = DownloadResult.SUCCESS;
			DownloaderBinder.registerDownloader(this);
		} else {
			mVerificationState = DownloadResult.FAILED;
			mOnDownloadInitListener.onDownloadInit(-1, errorCode);
		}
	}

	/**
	 * Returns 3 for an empty argument, 1 when the cached record belongs to another package or id
	 * (no online retry then), and 0 when verification passed from cache or an online check was
	 * started.
	 */
	private int verificationDownloadService(final String certificationId,
			final String packageName, final String appName) {
		int ret = 0;
		if (CommonUtils.isEmpty(certificationId)
				|| CommonUtils.isEmpty(packageName)
				|| CommonUtils.isEmpty(appName)) {
			ret = 3;
		} else {
			boolean needOnline = false;
			boolean isAvailable = false;
			// The cached record reuses DownloadResource fields: url holds the certification id,
			// filePath the package name, fileName the app name, totalBytes the time of the last
			// successful check and downloadedBytes the server's last update time.
			DownloadResource downloadResource = mDownloadPref.getDownloadResource();
			if (downloadResource == null) {
				needOnline = true;
			} else if (packageName.equals(downloadResource.getFilePath())
				&& certificationId.equals(downloadResource.getUrl())) {
				// A stored certification older than CERTIFICATION_DEADLINE is verified online again
				long lastCheckTime = downloadResource.getTotalBytes();
				// Example: checked at time T and called at T + 432000001 ms, the difference
				// exceeds the deadline and an online check runs.
				if (System.currentTimeMillis() - lastCheckTime > CERTIFICATION_DEADLINE) {
					needOnline = true;
				} else {
					isAvailable = true;
					String referer = downloadResource.getReferer();
					// Rewrites the stored referer only when it differs from the literal, keeping
					// the rest of the cached record.
					if (referer == null || !referer.equals("1.0.2.5")) {
						mDownloadPref.updateReferer("1.0.2.5");
					}
				}
			} else {
				ret = 1;
			}
			
			// Both flags stay false only in the mismatch case, where ret is already 1 and no
			// callback follows.
			if (needOnline || isAvailable) {
				if (!isAvailable) {
					// The request is asynchronous: this method returns 0 before the listener below
					// reports the result.
					VerifyRequestTask task = new VerifyRequestTask();
					task.setResponseListener(new VerifyRequestTask.VerifyResponseListener() {
						@Override
						public final void onVerifyResult(String result) {
							boolean isAvailable = false;
							int errorCode = 0;
							// An empty response, or one AuthResponseParser cannot parse, gives
							// errorCode 1.
							if (!CommonUtils.isEmpty(result)) {
								SyncState state = AuthResponseParser.parse(result);
								if (state != null) {
									isAvailable = state.isEnabled();
									long lastUpdateTime = state.getLastUpdateTime();
									if (isAvailable) {
										// Saving the record on an enabled response lets a later
										// init within the deadline skip the network.
										DownloadResource dr = new DownloadResource();
										dr.setUrl(certificationId);
										dr.setFilePath(packageName);
										dr.setFileName(appName);
										dr.setReferer("1.0.2.5");
										dr.setDownloadedBytes(lastUpdateTime);
										dr.setTotalBytes(System.currentTimeMillis());
										mDownloadPref.saveDownloadResource(dr);
									} else {
										// For a disabled response the low bit of lastUpdateTime
										// picks the code: 7 gives 2, 8 gives 1.
										if ((lastUpdateTime & 1) == 1) {
											errorCode = 2;
										} else {
											errorCode = 1;
										}
									}
								} else {
									errorCode = 1;
								}
							} else {
								errorCode = 1;
							}
							onDownloadServiceVerificationDone(isAvailable, errorCode);
						}
					});
					task.execute(generateCheckCertificationIdUrl(certificationId, packageName, appName));
				} else {
					// A valid cached record completes verification synchronously, before
					// initDownloadService returns.
					onDownloadServiceVerificationDone(true, 0);
				}
			}
		}
		return ret;
	}

	/**
	 * Each callback informs the service listener first and updates state after, so inside
	 * onDownloadServiceInit mServiceStatus still reads INITING.
	 */
	private final IDownloadConnector mOnDownloadInitListener = new IDownloadConnector() {

		@Override
		public final void onDownloadInit(int state,int errorcode) {
			if (mServiceConnListener instanceof OnDownloadServiceConnListener) {
				mServiceConnListener.onDownloadServiceInit(state,errorcode);
			}
			if (state != 0) {
				mCertificationId = null;
				mServiceStatus = DownloadServiceStatus.INIT_FAIL;
			} else {
				mServiceStatus = DownloadServiceStatus.INIT_SUCCESS;

				// After a successful init the cached certification fields are passed to
				// DownloadReporter.
				DownloadResource downloadResource = mDownloadPref.getDownloadResource();
				if (downloadResource != null) {
					DownloadReporter.getInstance(mContext).report(downloadResource.getUrl(),
							downloadResource.getFilePath(), downloadResource.getFileName(), downloadResource.getReferer());
				}
			}
		}

		@Override
		public final void onDownloadUninit(int state,int errorcode) {
			if (mServiceConnListener instanceof OnDownloadServiceConnListener) {
				mServiceConnListener.onDownloadServiceUninit(state,errorcode);
			}
			// A failed uninit leaves UINIT_FAIL, from which initDownloadService may start again.
			if (state == 0) {
				mCertificationId = null;
				mServiceStatus = DownloadServiceStatus.UINIT_SUCCESS;
			} else {
				mServiceStatus = DownloadServiceStatus.UINIT_FAIL;
			}
		}
	};

	/**
	 * Passes engine task events to every registered listener, then updates the operation flags of
	 * that task.
	 */
	private final OnDownloadTaskStatusListener mOnDownloadTaskStatusListener = new OnDownloadTaskStatusListener() {

		@Override
		public final void onAllTaskInfoObtained(int usrdata, int state,
			int errorcode, List<DownloadTaskInfo> arrayTaskInfo) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				// Each listener gets its own ArrayList, so one changing the list does not affect
				// the next; a null list stays null.
				List<DownloadTaskInfo> localTaskInfos = null;
				if (arrayTaskInfo != null) {
					localTaskInfos = new ArrayList<DownloadTaskInfo>();
					localTaskInfos.addAll(arrayTaskInfo);
				}
				listener.onAllTaskInfoObtained(usrdata, state, errorcode, localTaskInfos);
			}
		}

		@Override
		public final void onSingleTaskInfoObtained(int taskid, int usrdata, int state,
				int	errorcode, DownloadTaskInfo taskInfo) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onSingleTaskInfoObtained(taskid, usrdata, state, errorcode, new DownloadTaskInfo(taskInfo));
			}
			// Marked done whatever state is reported, so another single-info query on this task
			// may follow.
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			map.put(22004,
					DownloadOperateEvent.OPERATE_DONE);
		}

		@Override
		public final void onTaskCreated(int taskid, int usrdata, int state,
				int errorcode, DownloadTaskInfo taskInfo) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onTaskCreated(taskid, usrdata, state, errorcode, new DownloadTaskInfo(taskInfo));
			}
			// Only a successful creation starts a fresh flag map, replacing any left for that id,
			// and reports the certification id, app name and task URL.
			if (state == 0) {
				Map<Integer, DownloadOperateEvent> map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
				
				DownloadResource downloadResource = mDownloadPref.getDownloadResource();
				 
				if (downloadResource != null && taskInfo != null) {
					DownloadReporter reporter = DownloadReporter.getInstance(mContext);
					reporter.report(downloadResource.getUrl(), downloadResource.getFileName(), taskInfo.getUrl());
				}
			}
		}

		@Override
		public final void onTaskDeleted(int taskid, int usrdata, int state,
				int errorcode) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onTaskDeleted(taskid, usrdata, state, errorcode);
			}
			// A failed delete is marked done so it can be retried; a successful one drops all
			// flags of the task.
			if (state != 0) {
				Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap
						.get(taskid);
				if (map == null) {
					map = createTaskOperateStatusMap();
					mTaskOperateStatusMap.put(taskid, map);
				}
				map.put(22003,
						DownloadOperateEvent.OPERATE_DONE);
			} else {
				mTaskOperateStatusMap.remove(Integer.valueOf(taskid));
			}
		}

		@Override
		public final void onTaskPaused(int taskid, int usrdata, int state,
				int errorcode, DownloadTaskInfo taskInfo) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onTaskPaused(taskid, usrdata, state, errorcode, new DownloadTaskInfo(taskInfo));
			}
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			map.put(22001,
					DownloadOperateEvent.OPERATE_DONE);
		}

		@Override
		public final void onTaskResumed(int taskid, int usrdata, int state,
				int errorcode, DownloadTaskInfo taskInfo) {
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onTaskResumed(taskid, usrdata, state, errorcode, new DownloadTaskInfo(taskInfo));
			}
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			map.put(22002,
					DownloadOperateEvent.OPERATE_DONE);
		}

		@Override
		public final void onTaskStatusChangedNotify(int taskid, int errorcode,
				int curstatus, DownloadTaskInfo taskInfo) {
			// Status notifications leave the operation flags untouched.
			for (OnDownloadTaskStatusListener listener : mTaskStatusListeners) {
				listener.onTaskStatusChangedNotify(taskid, errorcode, curstatus, new DownloadTaskInfo(taskInfo));
			}
		}
	};

	public final DownloadResult getDownloadServiceVerificationState() {
		return mVerificationState;
	}

	/**
	 * instanceof also rejects null. Both listeners are attached before init so that init's result
	 * reaches mOnDownloadInitListener.
	 */
	public final void onDownloaderCreate(IAsynDownloader downloader) {
		if (downloader instanceof IAsynDownloader) {
			mDownloader = downloader;
			mDownloader.setConnListener(mOnDownloadInitListener);
			mDownloader.setDownloadListener(mOnDownloadTaskStatusListener);

			downloader.init(mContext);
		}
	}


	@Override
	public final void setDownloadServiceConnListener(
			OnDownloadServiceConnListener listener) {
		// instanceof rejects null, so passing null keeps the previous listener.
		if (listener instanceof OnDownloadServiceConnListener) {
			mServiceConnListener = listener;
		}
	}

	@Override
	public final void removeDownloadServiceConnListener() {
		// Does nothing; the current connection listener stays set.
	}

	/**
	 * Starts only from UNKONW, INIT_FAIL, UINIT_SUCCESS or UINIT_FAIL; returns 4 in INIT_SUCCESS,
	 * 24 in INITING and 25 in UNINITING. A 0 result means init continues through callbacks.
	 */
	@Override
	public final int initDownloadService(String certificationId,
			String packageName, String appName) {
		int ret = 0;
		if (CommonUtils.isEmpty(certificationId)
				|| CommonUtils.isEmpty(packageName)
				|| CommonUtils.isEmpty(appName)) {
			ret = 3;
		} else {
			if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
					&& mServiceStatus != DownloadServiceStatus.INITING
					&& mServiceStatus != DownloadServiceStatus.UNINITING) {
				// Status and id are set before verification, because a cached success calls back
				// synchronously and a repeat call during an online check must see INITING.
				mServiceStatus = DownloadServiceStatus.INITING;
				mCertificationId = certificationId;
				ret = verificationDownloadService(certificationId, packageName,
						appName);
				// A non-zero code here (1 or 3) produces no callback, so the listener is told (-1,
				// ret) directly.
				if (ret != 0) {
					mCertificationId = null;
					mVerificationState = DownloadResult.FAILED;
					mServiceStatus = DownloadServiceStatus.INIT_FAIL;
					if (mServiceConnListener != null) {
						mServiceConnListener.onDownloadServiceInit(-1, ret);
					}
				}
			} else {
				if (mServiceStatus == DownloadServiceStatus.INIT_SUCCESS) {
					ret = 4;
				}else if(mServiceStatus == DownloadServiceStatus.INITING){
					ret = 24;
				}else if(mServiceStatus == DownloadServiceStatus.UNINITING){
					ret = 25;
				}else{
					ret = -1;
				}
			}
		}
		return ret;
	}

	@Override
	public final int uninitDownloadService() {
		int ret = 0;
		// Allowed only from INIT_SUCCESS, else 5; UNINITING is set before the call and the outcome
		// arrives through onDownloadUninit.
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS) {
			ret = 5;
		} else {
				mServiceStatus = DownloadServiceStatus.UNINITING;
				ret = mDownloader.uninit();
		}
		return ret;
	}

	@Override
	public final void setDownloadTaskStausListener(
			OnDownloadTaskStatusListener listener) {
		if (listener instanceof OnDownloadTaskStatusListener) {
			mTaskStatusListeners.add(listener);
		}
	}

	@Override
	public final boolean removeDownloadTaskStausListener(
			OnDownloadTaskStatusListener listener) {
		// Returns false when the listener was never registered.
		boolean ret = mTaskStatusListeners.contains(listener);
		if (ret) {
			ret = mTaskStatusListeners.remove(listener);
		}
		return ret;
	}

	@Override
	public final void removeAllDownloadTaskStatusListener() {
		if (mTaskStatusListeners != null) {
			mTaskStatusListeners.clear();
		}
	}

	@Override
	public final int createDownloadTask(DownloadParam downloadParam,
			int usrdata) {
		int ret = 0;
		// Returns 5 when not initialised or without a downloader, 3 for a null parameter; the
		// third argument to the downloader is always 0L.
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			if (downloadParam == null) {
				ret = 3;
			} else {
				ret = mDownloader.createDownloadTask(downloadParam, usrdata, 0L);
			}
		}
		return ret;

	}

	@Override
	public final int deleteDownloadTask(int taskid, int usrdata,
										boolean bdeleteFiles) {
		int ret = 0;
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			// Rejects with -1 while a delete is OPERATING and sets OPERATING before calling the
			// engine; only onTaskDeleted resets it. Example: two deletes of task 9 before the
			// callback, the first is passed on and the second returns -1.
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			DownloadOperateEvent state = map.get(22003);
			if (state != DownloadOperateEvent.OPERATING) {
				map.put(22003,
						DownloadOperateEvent.OPERATING);
				ret = mDownloader.deleteDownloadTask(taskid, bdeleteFiles,
						usrdata);
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public final int pauseDownloadTask(int taskid, int usrdata) {
		int ret = 0;
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			// Same guard on key 22001, reset by onTaskPaused.
			DownloadOperateEvent state = map.get(22001);
			if (state != DownloadOperateEvent.OPERATING) {
				map.put(22001,
						DownloadOperateEvent.OPERATING);
				ret = mDownloader.pauseDownloadTask(taskid, usrdata);
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public final int resumeDownloadTask(int taskid, int usrdata) {
		int ret = 0;
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			// Same guard on key 22002, reset by onTaskResumed.
			DownloadOperateEvent state = map.get(22002);
			if (state != DownloadOperateEvent.OPERATING) {
				map.put(22002,
						DownloadOperateEvent.OPERATING);
				ret = mDownloader.resumeDownloadTask(taskid, usrdata);
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public final int getAllTaskInfos(int usrdata) {
		int ret = 0;
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			// No flag guard: repeated all-task queries are all passed on.
			ret = mDownloader.getAllTaskInfos(usrdata);
		}
		return ret;
	}

	@Override
	public final int getTaskInfoById(int taskid, int usrdata) {
		int ret = 0;
		if (mServiceStatus != DownloadServiceStatus.INIT_SUCCESS
				|| mDownloader == null) {
			ret = 5;
		} else {
			Map<Integer, DownloadOperateEvent> map = mTaskOperateStatusMap.get(taskid);
			if (map == null) {
				map = createTaskOperateStatusMap();
				mTaskOperateStatusMap.put(taskid, map);
			}
			// Same guard on key 22004, reset by onSingleTaskInfoObtained.
			DownloadOperateEvent state = map
					.get(22004);
			if (state != DownloadOperateEvent.OPERATING) {
				map.put(22004,
						DownloadOperateEvent.OPERATING);
				ret = mDownloader.getTaskInfoById(taskid, usrdata);
			} else {
				ret = -1;
			}
		}
		return ret;
	}
}
