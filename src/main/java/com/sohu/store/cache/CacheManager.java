package com.sohu.store.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.util.GlobalUtil;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.NameValuePair;

/**
 * CacheManager to manage all the cached data or file
 * 
 */
public class CacheManager {
	/**
	 * Notes with this ID match any notifyID when a listener is unregistered from all requests.
	 */
	private static final int ID_NOTIFY_IMPOSSIBLE = 55536;

	/**
	 * URIs with these schemes are queued for download; any other scheme is answered at once on the
	 * caller's thread.
	 */
	private static final HashSet<String> sNetworkScheme = new HashSet<String>();

	static {
		sNetworkScheme.add("http");
		sNetworkScheme.add("ftp");
		sNetworkScheme.add("https");
	}

	/**
	 * Delivers results on the Looper of the thread that first registered from a Looper thread.
	 */
	final class CallbackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			handleCallBackMsg(msg);
		}

		private CallbackHandler() {
		}
	}

	/**
	 * An add task uses only note; a clean task uses taskInfo, notifyID, cacheHandler and interupt.
	 * A clean task with a null taskInfo clears every request of the listener.
	 */
	class Task {
		final boolean addDownloadTask;
		CacheNote note;
		RequestInfo taskInfo;
		int notifyID;
		OnCacheListener cacheHandler;
		boolean interupt;

		private Task(boolean add) {
			addDownloadTask = add;
		}
	}

	private static final int MSG_CACHE_FAILED = 1;
	private static final int MSG_CACHE_FETCHED = 2;

	private final Context mContext;

	/**
	 * The worker thread to consume Task
	 * 
	 */
	class MainThread extends Thread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// The worker never exits; it polls the queue every 100 ms while it is empty.
			for (;;) {
				synchronized (CacheManager.this) {
					// Only the thread stored in mMainThread may consume the queue, so each polled
					// task is handled once.
					if (mMainThread != this) {
						throw new IllegalStateException("multiple MainThreads in CacheManager");
					}
				}
				if (mTaskQueue.isEmpty()) {
					try {
						// 每100ms扫描一次队列
						// scan the queue every 100 ms
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else {
					Task task = mTaskQueue.poll();
					if (task.addDownloadTask) {// 添加任务 add task
						RequestInfo info = task.note.mInfo;
						// An existing cache file answers the request without starting a download.
						File file = CacheFiles.getCacheFile(mContext, CacheManager.this, info);
						if (file != null && file.exists()) {// 有缓存 has cache
							HashSet<CacheNote> notes;
							synchronized (CacheManager.this) {
								notes = mCacheNotes.remove(info);
							}
							// every note of the request is answered and dropped, as after a download
							if (notes != null) {
								for (CacheNote note : notes) {
									makeCallBack(note, Uri.fromFile(file));
								}
							}
						} else {// 发起下载 download
							makeDownloadTask(task.note);
						}
					} else {// 清理当前请求队列
						if (task.taskInfo == null) {
							// taskInfo为空,清理所有队列
							// taskInfo is empty while all the task need clean
							_unregister(task.notifyID, task.cacheHandler, task.interupt);
						} else {
							// 清理指定的info
							// clean the specific task
							_unregister(task.notifyID, task.taskInfo, task.cacheHandler, task.interupt);
						}
					}
				}
			}
		}
	}

	private static CallbackHandler sCallbackHandler = null;

	private Thread mMainThread;

	/**
	 * 核心队列 main task queue
	 */
	private final PriorityBlockingQueue<Task> mTaskQueue;

	/**
	 * 当前执行的任务 tasks in progress
	 */
	private final HashMap<RequestInfo, DownloadTask> mTasks;

	/**
	 * 当前执行的储存器 notes in progress
	 */
	private final HashMap<RequestInfo, HashSet<CacheNote>> mCacheNotes;

	/**
	 * Orders tasks by the weight sTypeMap gives the request type, and the queue takes the lowest
	 * first. With weights 1 and 3, the type weighted 1 runs first. Clean-all tasks weigh 0. Every
	 * ResType that reaches the queue needs an entry, or unboxing null throws.
	 */
	private static final Comparator<Task> sComparator = new Comparator<Task>() {
		@Override
		public int compare(Task lhs, Task rhs) {
			RequestInfo lhsInfo;
			RequestInfo rhsInfo;
			if (lhs.addDownloadTask) {// add
				lhsInfo = lhs.note.mInfo;
			} else {// clean
				lhsInfo = lhs.taskInfo;
			}
			if (rhs.addDownloadTask) {// add
				rhsInfo = rhs.note.mInfo;
			} else {// clean
				rhsInfo = rhs.taskInfo;
			}
			int l = lhsInfo == null ? 0 : sTypeMap.get(lhsInfo.mType).intValue();
			int r = rhsInfo == null ? 0 : sTypeMap.get(rhsInfo.mType).intValue();

			return l - r;
		}
	};

	/**
	 * 将创建下载任务的动作加入主线程队列执行
	 * 
	 * add the task as download in main queue thread to run
	 * 
	 * @param note
	 *            the specific CacheNote to create download task
	 */
	private void makeDownloadTask(CacheNote note) {
		RequestInfo requestInfo = note.mInfo;
		// Keeps at most one DownloadTask per RequestInfo key.
		synchronized (this) {
			DownloadTask task = mTasks.get(requestInfo);
			if (null == task) {
				task = new DownloadTask(mContext, this, requestInfo);
				mTasks.put(requestInfo, task);
				task.start();
			}
		}
	}

	/**
	 * 真正的注册动作，将回调储存器加入任务队列 register the call back
	 * 
	 * add the call back into main queue thread
	 * 
	 * @param note
	 *            The CacheNote to register.
	 */
	private void addRegisterTask(CacheNote note) {
		// Only the first note for a RequestInfo creates the set and is queued. While a set exists
		// for an equal RequestInfo, a new note joins it and is answered with the others.
		boolean success = false;
		RequestInfo requestInfo = note.mInfo;
		synchronized (this) {
			HashSet<CacheNote> notes = mCacheNotes.get(requestInfo);
			if (null == notes) {
				notes = new HashSet<CacheNote>();
				mCacheNotes.put(requestInfo, notes);
				success = true;
			}
			notes.add(note);
		}
		if (success) {
			Task task = new Task(true);
			task.note = note;
			mTaskQueue.add(task);
			// 开始主线程 start the main thread
			doHandleTask();
		}
	}

	/**
	 * 开始主线程处理任务 start main thread to handle task
	 */
	private void doHandleTask() {
		// Starts the single worker thread lazily, at most once.
		synchronized (this) {
			// 开启主线程 start main thread
			if (mMainThread == null) {
				mMainThread = new MainThread();
				mMainThread.start();
			}
		}
	}

	/**
	 * Register new request
	 * 
	 * @param notifyId
	 *            id of the request from the caller.
	 * @param info
	 *            the RequestInfo to query with.
	 * @param handler
	 *            get notify when request status changed.
	 */
	public void register(int notifyId, RequestInfo info, OnCacheListener handler) {
		// Both checks throw on the calling thread before anything is stored or queued.
		if (TextUtils.isEmpty(info.mUri)) {
			throw new IllegalArgumentException("The download url is empty.");
		}
		Uri mUri = Uri.parse(info.mUri);
		String scheme = mUri.getScheme();
		if (TextUtils.isEmpty(scheme)) {
			throw new IllegalArgumentException("The download url scheme is empty.");
		}
		// Any thread with a Looper counts here, not only the main thread.
		boolean inUIThread = Looper.myLooper() != null;
		// 结果回调
		// call back handler
		if (null == sCallbackHandler && inUIThread) {
			sCallbackHandler = new CallbackHandler();
		}
		CacheNote note = new CacheNote(info, notifyId, handler, inUIThread);
		// 注册
		// register
		appendRequestInfo(info);
		note.resetRequestInfo(info);
		// 网络地址加入任务队列，其他地址直接交给开发者解析结果
		// queue network urls; let the developer translate the result of
		// other uris directly
		if (sNetworkScheme.contains(scheme.toLowerCase())) {
			addRegisterTask(note);
		} else {
			makeCallBack(note, mUri);
		}
	}

	public void appendRequestInfo(RequestInfo info) {
		IUrlTranslator translator = getUrlTranslator();
		if (info.mResMethod == ResMethod.get) {
			String uri = translator.decodeGetUrl(mContext, info.mUri, info.mAuthLevel);
			if (uri == null) {
				throw new NullPointerException("request url is required.");
			}
			if (info.mGetValues != null && info.mGetValues.size() > 0) {
				Uri.Builder builder = Uri.parse(uri).buildUpon();
				for (NameValuePair pair : info.mGetValues) {
					builder.appendQueryParameter(pair.getName(), pair.getValue());
				}
				uri = builder.toString();
			}
			info.mUri = uri;
		} else {
			translator.decodePostUrl(mContext, info.mPostValues, info.mAuthLevel);
		}
	}

	private void makeCallBack(CacheNote note, Uri uri) {
		Object result = null;
		// With no data translator or no URI, the result stays null and is reported as a failure.
		if (mDataTranslator != null && uri != null) {
			result = mDataTranslator.translator(mContext, note.mInfo, uri);
		}
		_makeCallBack(note, result);
	}

	private void _makeCallBack(CacheNote note, Object result) {
		if (null != note.mCacheListener) {
			int msgType = MSG_CACHE_FETCHED;
			// A null result becomes CacheException 10002.
			if (null == result) {
				note.mResult = new CacheException(10002, "Service Unvailable", null);
				msgType = MSG_CACHE_FAILED;
			} else if (result instanceof CacheException) {
				note.mResult = result;
				msgType = MSG_CACHE_FAILED;
			} else {
				note.mResult = result;
			}

			// The message is built even when no handler exists, because the non-UI path reads it
			// directly.
			Message msg = Message.obtain(sCallbackHandler, msgType, note);

			// UI delivery needs both the note's flag and an existing handler. Otherwise the
			// listener runs on the current thread.
			if (note.mInUIThread && null != sCallbackHandler) {
				// UI callback
				msg.sendToTarget();
			} else {
				// non-UI callback
				handleCallBackMsg(msg);
				// Safe to recycle only because the message was handled inline and never queued.
				msg.recycle();
			}
		}
	}

	private void handleCallBackMsg(Message msg) {
		CacheNote note = (CacheNote) msg.obj;
		switch (msg.what) {
		case MSG_CACHE_FAILED:
			// The cast holds because MSG_CACHE_FAILED is only set with a CacheException in
			// mResult.
			note.mCacheListener.onCacheFailed(note.mNotifyID, note.mInfo, (CacheException) note.mResult);
			break;
		case MSG_CACHE_FETCHED:
			note.mCacheListener.onCacheSuccess(note.mNotifyID, note.mInfo, note.mResult);
			break;
		default:
			break;
		}
	}

	/**
	 * 下载失败
	 * <p>
	 * DownloadTask doesn't download the RequestInfo successfully.
	 * </p>
	 * <p>
	 * download failed
	 * </p>
	 * 
	 * @param info
	 *            request info from caller
	 */
	/* package */void onDownloadFailed(RequestInfo info) {
		makeCallBacks(info, null);
	}

	/**
	 * 下载成功
	 * <p>
	 * DownloadTask download the return object successfully.
	 * </p>
	 * <p>
	 * download success
	 * </p>
	 * 
	 * @param info
	 *            request info from caller
	 * @param file
	 *            downloaded file
	 */
	/* package */void onDownloadSuccess(RequestInfo info, File file) {
		makeCallBacks(info, file);
	}

	/**
	 * make the file return to developer
	 * 
	 * @param info
	 *            the request info of the download task
	 * @param file
	 *            API response object to translate
	 */
	private void makeCallBacks(RequestInfo info, File file) {
		if (info != null) {
			Object result = null;
			if (file != null && mDataTranslator != null) {
				result = mDataTranslator.translator(mContext, info, Uri.fromFile(file));
			}

			if (result != null) {
				// handle with the json body to find the error
				if (info.mType == ResType.api) {
					try {
						Util.checkResponse((String) result);
						CacheFiles.insertCache(mContext, info, file);
					} catch (CacheException e) {
						GlobalUtil.logW(e.toString());
						result = e;
					}
				} else {
					CacheFiles.insertCache(mContext, info, file);
				}
			}

			// Request state is cleared before the listeners run, and the callbacks run while
			// holding this lock.
			synchronized (this) {
				HashSet<CacheNote> notes = mCacheNotes.get(info);
				if (notes != null) {
					// callback
					_unregister(info, false);
					mTasks.remove(info);

					Iterator<CacheNote> iter = notes.iterator();
					while (iter.hasNext()) {
						CacheNote note = iter.next();
						_makeCallBack(note, result);
					}
				} else {
					_unregister(info, false);
					mTasks.remove(info);
				}
			}
		}
	}

	/**
	 * The download is cancelled and forgotten only when interupt is true. The notes are always
	 * dropped.
	 */
	private void _cleanTask(RequestInfo info, boolean interupt) {
		// 中断任务
		DownloadTask downloadTask = mTasks.get(info);
		if (null != downloadTask && interupt) {
			downloadTask.cancel();
			mTasks.remove(info);
		}
		mCacheNotes.remove(info);
	}

	/**
	 * Release ref.
	 * 
	 * @param info
	 *            req info.
	 * @param callBack
	 *            callback listener for the notify info.
	 * @param interupt
	 *            whether interupt the download task while the requestInfo is
	 *            unregistered.
	 */
	public void unregister(int notifyID, RequestInfo info, OnCacheListener callBack, boolean interupt) {
		// Unregistering is asynchronous: it is queued and done by the worker thread.
		Task task = new Task(false);
		task.notifyID = notifyID;
		task.taskInfo = info;
		task.cacheHandler = callBack;
		task.interupt = interupt;
		mTaskQueue.add(task);
		doHandleTask();
	}

	public void unregister(int notifyID, OnCacheListener callBack, boolean interupt) {
		Task task = new Task(false);
		task.notifyID = notifyID;
		task.cacheHandler = callBack;
		task.interupt = interupt;
		mTaskQueue.add(task);
		doHandleTask();
	}

	/**
	 * 清除注册
	 * 
	 * @param info
	 * @param callBack
	 * @param interupt
	 */
	private void _unregister(int notifyID, RequestInfo info, OnCacheListener callBack, boolean interupt) {
		if (info == null || callBack == null) {
			throw new IllegalArgumentException();
		}
		synchronized (this) {
			HashSet<CacheNote> cacheNotes = mCacheNotes.get(info);
			if (cacheNotes != null && cacheNotes.size() > 0) {
				Iterator<CacheNote> iterator = cacheNotes.iterator();
				while (iterator.hasNext()) {
					CacheNote note = iterator.next();
					if (note.mNotifyID == notifyID && note.mCacheListener.equals(callBack)) {
						iterator.remove();
					}
				}
			}
			if (cacheNotes == null || cacheNotes.isEmpty()) {
				_cleanTask(info, interupt);
			}
		}
	}

	private void _unregister(int notifyID, OnCacheListener callBack, boolean interupt) {
		if (callBack == null) {
			throw new IllegalArgumentException();
		}
		synchronized (this) {
			// iterate over a copy, _cleanTask removes entries from mCacheNotes
			Set<Map.Entry<RequestInfo, HashSet<CacheNote>>> entrySet = new HashSet<Map.Entry<RequestInfo, HashSet<CacheNote>>>(
					mCacheNotes.entrySet());
			Iterator<Map.Entry<RequestInfo, HashSet<CacheNote>>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<RequestInfo, HashSet<CacheNote>> entry = iterator.next();
				RequestInfo key = entry.getKey();
				HashSet<CacheNote> cacheNotes = mCacheNotes.get(key);
				if (cacheNotes != null && cacheNotes.size() > 0) {
					Iterator<CacheNote> iterator1 = cacheNotes.iterator();
					while (iterator1.hasNext()) {
						CacheNote note = iterator1.next();
						// A match drops all notes of that request and, with interupt, cancels its
						// download.
						if ((note.mNotifyID == ID_NOTIFY_IMPOSSIBLE || note.mNotifyID == notifyID)
								&& note.mCacheListener.equals(callBack)) {
							iterator1.remove();
							_cleanTask(key, interupt);
						}
					}
				}
			}
		}
	}

	/**
	 * 清除储存
	 * 
	 * @param info
	 * @param interupt
	 */
	private void _unregister(RequestInfo info, boolean interupt) {
		// 中断任务
		if (interupt) {
			DownloadTask downloadTask = mTasks.get(info);
			if (null != downloadTask) {
				downloadTask.cancel();
				mTasks.remove(info);
			}
		}
		mCacheNotes.remove(info);
	}

	private static CacheManager INSTANCE = null;

	private IDataTranslator mDataTranslator;

	private IUrlTranslator mUrlTranslator;

	/**
	 * The first Context passed is kept for the life of the singleton.
	 */
	public static CacheManager getInstance(Context context) {
		synchronized (CacheManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new CacheManager(context);
			}
		}

		return INSTANCE;
	}

	/**
	 * init it
	 * 
	 * @param context
	 *            Application context
	 */
	private CacheManager(Context context) {
		if (null == context) {
			throw new IllegalArgumentException(
					"Context is null,to get the CacheManager,Context is necessary");
		}
		mContext = context;
		// 10 is only the initial capacity; the queue grows as needed.
		mTaskQueue = new PriorityBlockingQueue<Task>(10, sComparator);
		mTasks = new HashMap<RequestInfo, DownloadTask>();
		mCacheNotes = new HashMap<RequestInfo, HashSet<CacheNote>>();
	}

	private static HashMap<ResType, Integer> sTypeMap = ThreadManager.sTypeMap;

	public void cleanCache(String selection, String[] selectionArgs) {
		CacheFiles.removeCache(mContext, selection, selectionArgs);
	}

	/* package */void cleanExpiredCache() {
		CacheFiles.removeExpiredEntries(mContext);
	}

	public void insertCache(File cacheFile, String uri, int authLevel, List<NameValuePair> postValues,
			long expirationTime) {
		// The RequestInfo here has a null type.
		RequestInfo info = new RequestInfo(null, uri, authLevel, expirationTime, postValues);
		CacheFiles.insertCache(mContext, info, cacheFile);
	}

	public void setDataTranslator(IDataTranslator translator) {
		mDataTranslator = translator;
	}

	public void setUrlTranslator(IUrlTranslator translator) {
		mUrlTranslator = translator;
	}

	/* package */IUrlTranslator getUrlTranslator() {
		return mUrlTranslator;
	}

}
