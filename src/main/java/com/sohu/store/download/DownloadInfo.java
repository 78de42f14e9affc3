/*
 * Holds the in-memory state of one download row and decides when that download may start. Reader
 * copies columns from a cursor into a DownloadInfo, then loads its request headers from the row's
 * headers sub-URI. Callers then use startIfReady, which checks thread flags, pause control,
 * status, retry timing, network and the active-download count. It then writes the new status back
 * through the content resolver and hands this object to either the Xunlei engine or a
 * DownloadThread. nextAction and restartTime tell a scheduler how long to wait before checking
 * again.
 */
package com.sohu.store.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.sohu.store.xunlei.downloadplatforms.XLDownloadClientUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores information about an individual download.
 */
public class DownloadInfo {
	
    public static final String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";
    /**
     * Results of checkCanUseNetwork. Only NETWORK_OK lets a download in status 195 or 196 start,
     * and getLogMessageForNetworkError turns the other values into log text.
     */
    public static final int NETWORK_OK = 1;
    public static final int NETWORK_NO_CONNECTION = 2;
    public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;
    public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;
    public static final int NETWORK_CANNOT_USE_ROAMING = 5;
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;
    public long mId;
    public String mUri;
    public boolean mNoIntegrity;
    public String mHint;
    public String mFileName;
    public String mMimeType;
    public int mDestination;
    public int mVisibility;
    public int mStatus;
    /**
     * Copied from the is_start_download_thread column, which startIfReady sets to 1 when it moves
     * a download to 192, so a freshly read DownloadInfo also sees that a thread was started.
     */
    public boolean mThreadActive;
    public int mNumFailed;
    /**
     * Low 28 bits of the method column. When positive, restartTime uses it as a fixed delay after
     * mLastMod instead of the doubling backoff.
     */
    public int mRetryAfter;
    public long mLastMod;
    public String mCookies;
    public String mUserAgent;
    public String mReferer;
    public long mTotalBytes;
    public long mCurrentBytes;
    public String mETag;
    public boolean mMediaScanned;
    public boolean mDeleted;
    /**
     * isReadyToStart refuses any start while this is 1.
     */
    public int mControl;
    /**
     * Tested against the flag from translateNetworkTypeToApiFlag: bit value 2 allows network type
     * 1, and bit value 1 allows every other type.
     */
    public int mAllowedNetworkTypes;        // bitmask of allowed network types
    public boolean mAllowRoaming;
    public String mTitle;
    public String mDescription;
    public int mBypassRecommendedSizeLimit;
    /**
     * In-memory twin of mThreadActive, set by startIfReady when the work is handed off. It is
     * volatile so writes from another thread are seen without locking.
     */
    public volatile boolean mHasActiveThread;
    public int mDownloadToolType;           // 0:讯雷下载引擎, 其他:默认的下载引擎
    public int mXunleiTaskId;               // the task id for Xunlei download platform
    /**
     * Random jitter in 0..1000, drawn once per object. It stretches each backoff step in
     * restartTime, so downloads that failed at the same time get different retry times.
     */
    public int mFuzz;
    /**
     * Rebuilt by Reader.readRequestHeaders. getHeaders exposes a read-only view of this same list,
     * so callers see later rebuilds.
     */
    private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
    private SystemFacade mSystemFacade;
    private Context mContext;
    
    /**
     * The constructor is private and Reader creates the instances, so each DownloadInfo built here
     * gets its cursor values and headers loaded before use.
     */
    private DownloadInfo(Context context, SystemFacade systemFacade) {
        mContext = context;
        mSystemFacade = systemFacade;
        mFuzz = Helpers.sRandom.nextInt(1001);
    }
    
    /**
     * Reads the row the caller has positioned the cursor on. The same Reader can refresh an
     * existing DownloadInfo through updateFromDatabase, and it reuses its char buffers across
     * calls.
     */
    public static class Reader {
    	
        private ContentResolver mResolver;
        private Cursor mCursor;
        private CharArrayBuffer mOldChars;
        private CharArrayBuffer mNewChars;
        
        public Reader(ContentResolver resolver, Cursor cursor) {
            mResolver = resolver;
            mCursor = cursor;
        }

        /**
         * Builds the object from the current row and then queries its headers. The header query
         * uses getDownloadsUri, which needs mId, so updateFromDatabase must run first.
         */
        public DownloadInfo newDownloadInfo(Context context, SystemFacade systemFacade) {
            DownloadInfo info = new DownloadInfo(context, systemFacade);
            updateFromDatabase(info);
            readRequestHeaders(info);
            return info;
        }

        /**
         * Overwrites every listed field from the current row. Strings go through getString with
         * the old value, so text that has not changed keeps its existing String instance.
         */
        public void updateFromDatabase(DownloadInfo info) {
            info.mId = getLong("_id");
            info.mUri = getString(info.mUri, "uri");
            info.mNoIntegrity = getInt("no_integrity") == 1;
            info.mHint = getString(info.mHint, "hint");
            info.mFileName = getString(info.mFileName, "_data");
            info.mMimeType = getString(info.mMimeType, "mimetype");
            info.mDestination = getInt("destination");
            info.mVisibility = getInt("visibility");
            info.mStatus = getInt("status");
            info.mThreadActive = getInt("is_start_download_thread") == 1;
            info.mNumFailed = getInt("numfailed");
            int retryRedirect = getInt("method");
            // Keeps only the low 28 bits of the stored value, e.g. 0x10000005 becomes 5.
            info.mRetryAfter = retryRedirect & 0xfffffff;
            info.mLastMod = getLong("lastmod");
            info.mCookies = getString(info.mCookies, "cookiedata");
            info.mUserAgent = getString(info.mUserAgent, "useragent");
            info.mReferer = getString(info.mReferer, "referer");
            info.mTotalBytes = getLong("total_bytes");
            info.mCurrentBytes = getLong("current_bytes");
            info.mETag = getString(info.mETag, "etag");
            info.mDeleted = getInt("deleted") == 1;
            info.mAllowedNetworkTypes = getInt("allowed_network_types");
            info.mAllowRoaming = getInt("allow_roaming") != 0;
            info.mTitle = getString(info.mTitle, "title");
            info.mDescription = getString(info.mDescription, "description");
            info.mBypassRecommendedSizeLimit = getInt(
            		"bypass_recommended_size_limit");
            info.mDownloadToolType = getInt("download_tool_type");
            info.mXunleiTaskId = getInt("xunlei_task_id");
            
            // mControl is read while holding this Reader's monitor, unlike the other columns.
            synchronized (this) {
                info.mControl = getInt("control");
            }
        }

        /**
         * Clears the list first so a repeated call does not duplicate headers. It then adds the
         * stored headers in cursor order, and finally adds Cookie and Referer from the row's own
         * columns when they are non-null.
         */
        private void readRequestHeaders(DownloadInfo info) {
            info.mRequestHeaders.clear();
            Uri headerUri = Uri.withAppendedPath(info.getDownloadsUri(), "headers");
            Cursor cursor = mResolver.query(headerUri, null, null, null, null);
            try {
                int headerIndex = cursor.getColumnIndexOrThrow("header");
                int valueIndex = cursor.getColumnIndexOrThrow("value");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    addHeader(info, cursor.getString(headerIndex), cursor.getString(valueIndex));
                }
            } finally {
                cursor.close();
            }

            if (info.mCookies != null) {
                addHeader(info, "Cookie", info.mCookies);
            }
            if (info.mReferer != null) {
                addHeader(info, "Referer", info.mReferer);
            }
        }

        private void addHeader(DownloadInfo info, String header, String value) {
            info.mRequestHeaders.add(Pair.create(header, value));
        }

        /**
         * Returns the column value, or returns old itself when the text is unchanged. With no old
         * value it reads the column directly. Otherwise it copies into the reused mNewChars
         * buffer, builds a new String at once if the lengths differ, and for equal lengths
         * compares characters from the end. Example: old "abc" against column "abd" differs at
         * index 2, the first index checked, so a new String is built.
         */
        private String getString(String old, String column) {
            int index = mCursor.getColumnIndexOrThrow(column);
            String result = null;
            if (old == null) {
                result = mCursor.getString(index);
            } else {
                if (mNewChars == null) {
                    mNewChars = new CharArrayBuffer(128);
                }
                mCursor.copyStringToBuffer(index, mNewChars);
                int length = mNewChars.sizeCopied;
                if (length != old.length()) {
                    result = new String(mNewChars.data, 0, length);
                } else {
                    if (mOldChars == null || mOldChars.sizeCopied < length) {
                        mOldChars = new CharArrayBuffer(length);
                    }
                    char[] oldArray = mOldChars.data;
                    char[] newArray = mNewChars.data;
                    old.getChars(0, length, oldArray, 0);
                    // i ends at -1 only when every character matched.
                    int i = length - 1;
                    for (; i >= 0; --i) {
                        if (oldArray[i] != newArray[i]) {
                            break;
                        }
                    }
                    if (i < 0) {
                        result = old;
                    } else {
                        result = new String(newArray, 0, length);
                    }
                }
            }
            return result;
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException for a missing column; getLong and
         * getString behave the same way.
         */
        private Integer getInt(String column) {
            return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
        }

        private Long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }
    }
    
    /**
     * Returns a read-only view of the header list, not a copy.
     */
    public Collection<Pair<String, String>> getHeaders() {
        return Collections.unmodifiableList(mRequestHeaders);
    }

    /**
     * Sends on every call, with no condition, a completion broadcast addressed to the download
     * receiver component, carrying this download's URI as data.
     */
    public void sendIntentIfRequested() {
        Intent intent = new Intent("sohu.intent.action.DOWNLOAD_COMPLETED");
        intent.setClassName(Constants.DOWNLOAD_PACKAGE_NAME, Constants.DOWNLOAD_RECEIVER_NAME);
        intent.setData(getDownloadsUri());
        mSystemFacade.sendBroadcast(intent);
    }

    /**
     * No failures means the download may start now. A positive mRetryAfter gives mLastMod +
     * mRetryAfter. Otherwise the delay doubles per failure from a base of 30×(1000+mFuzz).
     * Example: mNumFailed 3 and mFuzz 500 give mLastMod + 30×1500×4 = mLastMod + 180000.
     */
    public long restartTime(long now) {
        if (mNumFailed == 0) {
            return now;
        }
        if (mRetryAfter > 0) {
            return mLastMod + mRetryAfter;
        }
        return mLastMod + 30 * (1000 +  mFuzz) * (1 << (mNumFailed - 1));
    }

    /**
     * Returns false whenever a thread is already marked or the download is paused; otherwise the
     * status picks the test. Statuses not listed, including completed ones, never start.
     */
    private boolean isReadyToStart(long now, int activeDownloadCount) {
    	
        if (mHasActiveThread || mThreadActive) {
            return false;   //当前downloadinfo已经存在对应的线程了
        }
        if (mControl == 1) {
            return false;  //当前downloadinfo被暂停了
        }

        switch (mStatus) {
            case 0:    //初始化下载状态
            case 190:
            case 192:    //下载中
            return true;
            
            case 194:  //下载失败状态
            	//如果已经到达下载重试时间了
                return restartTime(now) <= now;
                
            case 195:
            case 196:
                //网络条件满足时可以开始下载
                return checkCanUseNetwork() == NETWORK_OK;
                
            case 197:
                return Helpers.isExternalMediaMounted();
                
            case 198:  //当前状态是队列等待状态
            	
            	//according to the total queue下载数量来判断
                return activeDownloadCount < 2;
                
            default:
                return false;
        }
    }

    public boolean hasCompletionNotification() {
        if (!Downloads.Impl.isStatusCompleted(mStatus)) {
            return false;
        }
        if (mVisibility == 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: any connection, then roaming, then allowed network type, then size. The
     * first failing check gives the result.
     */
    public int checkCanUseNetwork() {
        Integer networkType = mSystemFacade.getActiveNetworkType();
        if (networkType == null) {
            return NETWORK_NO_CONNECTION;
        }
        if (!isRoamingAllowed() && mSystemFacade.isNetworkRoaming()) {
            return NETWORK_CANNOT_USE_ROAMING; 
        }
        return checkIsNetworkTypeAllowed(networkType);
    }

    private boolean isRoamingAllowed() {
        return mAllowRoaming;
    }

    public String getLogMessageForNetworkError(int networkError) {
        switch (networkError) {
            case NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds recommended limit for mobile network";

            case NETWORK_UNUSABLE_DUE_TO_SIZE:
                return "download size exceeds limit for mobile network";

            case NETWORK_NO_CONNECTION:
                return "no network connection available";

            case NETWORK_CANNOT_USE_ROAMING:
                return "download cannot use the current network connection because it is roaming";

            case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                return "download was requested to not use the current network type";

            default:
                return "unknown error with network connectivity";
        }
    }

    /**
     * Example: mAllowedNetworkTypes 2 on network type 0 maps to flag 1, and 2 & 1 is 0, so the
     * result is NETWORK_TYPE_DISALLOWED_BY_REQUESTOR.
     */
    private int checkIsNetworkTypeAllowed(int networkType) {
        int flag = translateNetworkTypeToApiFlag(networkType);
        if ((mAllowedNetworkTypes & flag) == 0) {
            return NETWORK_TYPE_DISALLOWED_BY_REQUESTOR;
        }
        return checkSizeAllowedForNetwork(networkType);
    }

    //网络类型1(WIFI)对应标志位2，其他网络对应标志位1
    private int translateNetworkTypeToApiFlag(int networkType) {
        if (networkType == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Checks the hard limit first, then the recommended limit unless mBypassRecommendedSizeLimit
     * is nonzero. A null limit from SystemFacade means there is no limit of that kind.
     */
    private int checkSizeAllowedForNetwork(int networkType) {
        if (mTotalBytes <= 0 || networkType == 1) {
            return NETWORK_OK;   //大小未知或者使用WIFI时不限制
        }
        Long maxBytesOverMobile = mSystemFacade.getMaxBytesOverMobile();
        if (maxBytesOverMobile != null && mTotalBytes > maxBytesOverMobile) {
            return NETWORK_UNUSABLE_DUE_TO_SIZE;
        }
        if (mBypassRecommendedSizeLimit == 0) {
            Long recommendedMaxBytesOverMobile = mSystemFacade.getRecommendedMaxBytesOverMobile();
            if (recommendedMaxBytesOverMobile != null && mTotalBytes > recommendedMaxBytesOverMobile) {
                return NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE;
            }
        }
        return NETWORK_OK;
    }

    /**
     * The caller supplies how many downloads are active. If the download is ready but two or more
     * are running, it is only marked 198 in the database. Otherwise it is marked 192 with the
     * thread flag written, and both in-memory thread flags are set, so a later call returns early.
     * Then the work goes to the Xunlei engine or a new DownloadThread.
     */
    void startIfReady(long now, int activeDownloadCount) {
        if (!isReadyToStart(now, activeDownloadCount)) {
            return;
        }
        //在于队列里的下载任务的数量已经大于规定的任务数量，目前是2个
        if (activeDownloadCount >= 2) {
            mStatus = 198;
            ContentValues values = new ContentValues();
            values.put("status", mStatus);
            mContext.getContentResolver().update(getDownloadsUri(), values, null, null);
        } else {
        	// A row already at 192 is not rewritten, so is_start_download_thread is not written in
        	// that case either.
        	if (mStatus != 192) {
	            mStatus = 192;
	            ContentValues values = new ContentValues();
	            values.put("status", mStatus);
	            values.put("is_start_download_thread", 1);//相当于下载的线程的锁
	            mContext.getContentResolver().update(getDownloadsUri(), values, null, null);
	        }
	        if (mDownloadToolType == 0)//使用讯雷的下载器
	        {
	            mThreadActive = true;  //当前的downloadinfo已经被标记为存在对应的下载线程
	            mHasActiveThread = true; 
	            XLDownloadClientUtil.exeDownloadTask(mContext, mUri, this);
	        }
	        //使用默认的下载工具
	        else
	        {
		        DownloadThread downloader = new DownloadThread(mContext, mSystemFacade, this);
		        mThreadActive = true;
		        mHasActiveThread = true;
		        mSystemFacade.startThread(downloader);
	        }
        }
    }

    /**
     * Returns a Uri that can be used to access this download.
     */
    public Uri getDownloadsUri() {
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, mId);
    }

    /**
     * URI, cookies and referer are logged only as yes or no.
     */
    public void logVerboseInfo() {
        Log.v("SohuDownloadManager", "Service adding new entry");
        Log.v("SohuDownloadManager", "ID      : " + mId);
        Log.v("SohuDownloadManager", "URI     : " + ((mUri != null) ? "yes" : "no"));
        Log.v("SohuDownloadManager", "NO_INTEG: " + mNoIntegrity);
        Log.v("SohuDownloadManager", "HINT    : " + mHint);
        Log.v("SohuDownloadManager", "FILENAME: " + mFileName);
        Log.v("SohuDownloadManager", "MIMETYPE: " + mMimeType);
        Log.v("SohuDownloadManager", "DESTINAT: " + mDestination);
        Log.v("SohuDownloadManager", "VISIBILI: " + mVisibility);
        Log.v("SohuDownloadManager", "CONTROL : " + mControl);
        Log.v("SohuDownloadManager", "STATUS  : " + mStatus);
        Log.v("SohuDownloadManager", "FAILED_C: " + mNumFailed);
        Log.v("SohuDownloadManager", "RETRY_AF: " + mRetryAfter);
        Log.v("SohuDownloadManager", "LAST_MOD: " + mLastMod);
        Log.v("SohuDownloadManager", "COOKIES : " + ((mCookies != null) ? "yes" : "no"));
        Log.v("SohuDownloadManager", "AGENT   : " + mUserAgent);
        Log.v("SohuDownloadManager", "REFERER : " + ((mReferer != null) ? "yes" : "no"));
        Log.v("SohuDownloadManager", "TOTAL   : " + mTotalBytes);
        Log.v("SohuDownloadManager", "CURRENT : " + mCurrentBytes);
        Log.v("SohuDownloadManager", "ETAG    : " + mETag);
        Log.v("SohuDownloadManager", "SCANNED : " + mMediaScanned);
        Log.v("SohuDownloadManager", "DELETED : " + mDeleted);
    }

    void notifyPauseDueToSize(boolean isWifiRequired) {
    }

	/**
	 * Any destination value other than 1, 2 or 3 counts as not cached.
	 */
	public boolean isOnCache() 
	{
		//三种不同的手机下载缓存目录
		return (mDestination == 1 ||
		            mDestination == 3 ||
		            	mDestination == 2);
	}

    /**
     * Returns -1 for finished downloads. It returns 0 when the download needs attention now, which
     * covers any unfinished status except 194, or a 194 past its retry time. Otherwise it returns
     * the remaining wait. Example: restartTime 5000 at now 3000 returns 2000.
     */
    long nextAction(long now) {
        if (Downloads.Impl.isStatusCompleted(mStatus)) {
            return -1;
        }
        if (mStatus != 194) {
            return 0;
        }
        long when = restartTime(now);
        if (when <= now) {
            return 0;
        }
        return when - now;
    }
}
