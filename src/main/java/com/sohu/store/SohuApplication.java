/*
 * Application object holding process-wide store state: a map of apps with pending upgrades keyed
 * by package name, a device id kept both in shared preferences and in a file on external storage,
 * cached coordinates, and preference-backed timestamps. When an app is installed or removed,
 * onAppInstallStateChange adjusts the upgrade map and notifies registered listeners. If an
 * installed app has no entry yet, it first registers an update request with CacheManager, and
 * listeners are told later from onCacheSuccess or onCacheFailed instead. The upgrade map is set to
 * null under memory pressure and recreated lazily by the add methods, so readers must handle a
 * null map.
 */
package com.sohu.store;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.cache.impl.DataTranslatorImpl;
import com.sohu.store.cache.impl.UrlTranslatorImpl;
import com.sohu.store.download.Ignores;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.PreferenceUtil;
import com.sohu.store.util.SoundManager;
import com.sohu.store.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own OnCacheListener so update requests registered in onAppInstallStateChange report
 * back to this object.
 */
public final class SohuApplication extends Application implements OnCacheListener {

    /**
     * 升级应用map
     */
    private ConcurrentHashMap<String, App> mUpdateAppMap;

    /**
     * 升级应用加载中
     */
    private boolean mLoadingUpdateApp;

    /**
     * 是否从下载管理通知进入的store
     */
    private boolean mFromDownloadNotification;

    /**
     * Created on the first playDownloadCompleteSound call; released by onTerminate, onLowMemory
     * and release.
     */
    private SoundManager mSoundManager;

    /**
     * Cache id passed to CacheManager.register and checked in both cache callbacks to recognize
     * update lookups among other cached requests.
     */
    private static final int CACHE_ID_UPDATE = 1;

    /**
     * Loaded lazily by getDevId; null or empty means the id has not been resolved yet.
     */
    private String mDevId;

    private String mCoordX;

    private String mCoordY;

    /**
     * Created on first registration; notifyChange skips notification entirely while it is still
     * null.
     */
    private ArrayList<OnAppInstallStateChangeListener> mInstallChangeListenerList;

    /**
     * 应用安装状态更改接口
     */
    public static interface OnAppInstallStateChangeListener {

        /**
         * @param isInstall 手机应用安装状态 true:已安装 false:卸载
         * @param packageName
         * @param updateChange 升级应用信息是否有变化
         */
        void onChange(boolean isInstall, String packageName,
                boolean updateChange);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The translators are installed on the CacheManager singleton at startup, so they are in
        // place before onAppInstallStateChange registers any update request.
        mUpdateAppMap = new ConcurrentHashMap<String, App>();
        CacheManager cm = CacheManager.getInstance(this);
        cm.setUrlTranslator(new UrlTranslatorImpl());
        cm.setDataTranslator(new DataTranslatorImpl());
        SettingManager.getInstance(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        // After this the map is null, so isUpdateAppNull returns true and getUpdateAppList returns
        // null until addUpdateApp recreates it.
        if (mUpdateAppMap != null) {
            mUpdateAppMap.clear();
            mUpdateAppMap = null;
        }
        if (mSoundManager != null) {
            mSoundManager.release();
        }
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        if (mUpdateAppMap != null) {
            mUpdateAppMap.clear();
            mUpdateAppMap = null;
        }
        if (mSoundManager != null) {
            mSoundManager.release();
        }
        super.onLowMemory();
    }

    public void release() {
        // Same teardown as onLowMemory, for callers inside the app, followed by a garbage
        // collection hint.
        if (mUpdateAppMap != null) {
            mUpdateAppMap.clear();
            mUpdateAppMap = null;
        }
        if (mSoundManager != null) {
            mSoundManager.release();
        }
        System.gc();
    }

    public void playDownloadCompleteSound() {
        if (mSoundManager == null) {
            mSoundManager = new SoundManager(getApplicationContext());
        }
        mSoundManager.playDownloadCompleteSound();
    }

    public boolean isFromDownloadNotification() {
        return mFromDownloadNotification;
    }

    public void setFromDownloadNotification(boolean on) {
        mFromDownloadNotification = on;
    }

    // 根据个数来判断是否都是数字
    public static boolean isInteger(String key, int len) {
        // Only the first len bytes are checked, and each must be an ASCII digit; for example
        // "12a4" with len 4 fails at index 2. The string must encode to at least len bytes.
        byte[] bytes = key.getBytes();
        for (int i = 0; i < len; i++) {
            if (bytes[i] > '9' || bytes[i] < '0') {
                return false;
            }
        }
        return true;
    }

    // 获得内部存储里的dev_id
    public String getDevId() {
        // Resolution order is the cached field, then shared preferences, then dev.txt on external
        // storage; a value found in preferences is also written back out to the file.
        if (TextUtils.isEmpty(mDevId)) {
            mDevId = PreferenceUtil.getInstance(getApplicationContext()).getSharedString(
                    "dev_id", "");
            if (StringUtil.equals(mDevId, "")) {
                // 没有取到则从文件取
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {// 检查sd卡是否挂载
                    try {
                        File SDFile = Environment.getExternalStorageDirectory();
                        File myFile = new File(SDFile.getAbsolutePath() + File.separator
                                + "system" + File.separator + "dev.txt");
                        // At most 100 bytes are read; the id is accepted only if the read returned
                        // exactly DEVICE_ID_LENGTH bytes and all of them are digits, and it is
                        // then also saved to preferences.
                        byte[] buffer = new byte[100];
                        FileInputStream fInputStream = new FileInputStream(myFile);
                        int len;
                        try {
                            len = fInputStream.read(buffer, 0, 100);
                        } finally {
                            fInputStream.close();
                        }
                        String key = new String(buffer, 0, Constants.DEVICE_ID_LENGTH, "utf-8");
                        if (len == Constants.DEVICE_ID_LENGTH && isInteger(key, Constants.DEVICE_ID_LENGTH)) {
                            mDevId = key;
                            PreferenceUtil.getInstance(getApplicationContext())
                                    .putSharedStringAsyn("dev_id", mDevId);
                        }
                    } catch (Exception e) {
                        // Any I/O or decoding failure leaves the id empty, so the next call
                        // repeats the whole lookup.
                        mDevId = "";
                    }
                }
            } else {
                // 如果从配置文件取到，再写到文件里
                setDevId(mDevId);
            }
        }
        return mDevId;
    }

    // 保存内部存储里的dev_id
    public void setDevId(String dev_id) {
        // The cached field and preferences are updated first; the file write afterwards is best
        // effort, and its failures are silently ignored.
        mDevId = dev_id;
        PreferenceUtil.getInstance(getApplicationContext()).putSharedStringAsyn(
                "dev_id", dev_id);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 检查sd卡是否挂载
            boolean fS = true;
            try {
                File SDFile = Environment.getExternalStorageDirectory();
                File myFileDir = new File(SDFile.getAbsolutePath() + File.separator + "system"
                        + File.separator);
                if (!myFileDir.exists()) {
                    // The file is written only when the directory already exists or was just
                    // created.
                    fS = myFileDir.mkdirs();
                }
                if (fS) {
                    File myFile = new File(SDFile.getAbsolutePath() + File.separator + "system"
                            + File.separator + "dev.txt");
                    // Deleting and recreating the file discards previous content, such as a longer
                    // old id.
                    if (myFile.exists()) {
                        myFile.delete();
                    }
                    myFile.createNewFile();
                    FileOutputStream fOutputStream = new FileOutputStream(myFile);
                    // 建立一个文件输出流对象
                    try {
                        fOutputStream.write(dev_id.getBytes());
                    } finally {
                        fOutputStream.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取坐标x
     */
    public String getCoordX() {
        // While the field is null or empty, every call reads preferences again, returning an empty
        // string when nothing is stored.
        if (TextUtils.isEmpty(mCoordX)) {
            mCoordX = PreferenceUtil.getInstance(getApplicationContext()).getSharedString(
                    "coord_x", "");
        }
        return mCoordX;
    }

    // 保存坐标x
    public void setCoordX(String coord_x) {
        mCoordX = coord_x;
        PreferenceUtil.getInstance(getApplicationContext()).putSharedStringAsyn(
                "coord_x", coord_x);
    }

    // 获取坐标y
    public String getCoordY() {
        if (TextUtils.isEmpty(mCoordY)) {
            mCoordY = PreferenceUtil.getInstance(getApplicationContext()).getSharedString(
                    "coord_y", "");
        }
        return mCoordY;
    }

    /**
     * 保存坐标y
     *
     * @param coord_y
     */
    public void setCoordY(String coord_y) {
        mCoordY = coord_y;
        PreferenceUtil.getInstance(getApplicationContext()).putSharedStringAsyn(
                "coord_y", coord_y);
    }

    /**
     * 添加可升级应用
     *
     * @param app
     */
    public void addUpdateApp(App app) {
        // Entries are keyed by package name, so adding an app whose package is already present
        // replaces the earlier entry.
        if (app == null) {
            return;
        }
        if (mUpdateAppMap == null) {
            mUpdateAppMap = new ConcurrentHashMap<String, App>();
        }
        mUpdateAppMap.put(app.mPackageName, app);
    }

    /**
     * 批量添加可升级应用
     *
     * @param appList
     */
    public void addUpdateApp(ArrayList<IDataItem> appList) {
        if (appList == null) {
            return;
        }
        if (mUpdateAppMap == null) {
            mUpdateAppMap = new ConcurrentHashMap<String, App>();
        }
        for (IDataItem data : appList) {
            // Each item is cast to App, so the list may hold only App instances.
            App app = (App) data;
            mUpdateAppMap.put(app.mPackageName, app);
        }
    }

    /**
     * 清除所有可升级应用
     */
    public void clearAllUpdateApp() {
        if (mUpdateAppMap != null) {
            mUpdateAppMap.clear();
        }
    }

    /**
     * 获取可升级应用列表
     */
    public Collection<App> getUpdateAppList() {
        // Returns the map's live values view, which reflects later additions and removals rather
        // than a snapshot.
        return mUpdateAppMap == null ? null : mUpdateAppMap.values();
    }

    /**
     * 移除可升级应用
     *
     * @param packageName
     */
    public void removeUpdateApp(String packageName) {
        if (mUpdateAppMap != null && packageName != null
                && mUpdateAppMap.containsKey(packageName)) {
            mUpdateAppMap.remove(packageName);
        }
    }

    /**
     * 获取可升级应用个数
     */
    public int getUpdateAppSize() {
        return mUpdateAppMap == null ? 0 : mUpdateAppMap.size();
    }

    public boolean isUpdateAppNull() {
        return mUpdateAppMap == null;
    }

    public void setUpdateAppLoading(boolean isLoading) {
        mLoadingUpdateApp = isLoading;
    }

    public boolean isUpdateAppLoading() {
        return mLoadingUpdateApp;
    }

    public void notifyUpdateAppChanged() {
        // Tells listeners the upgrade list changed without naming a package or an install state.
        notifyChange(false, null, true);
    }

    /**
     * 当前应用是否为升级应用
     *
     * @param packageName
     */
    public boolean isUpdateApp(String packageName) {
        return mUpdateAppMap == null ? false : mUpdateAppMap.containsKey(packageName);
    }

    /**
     * 应用安装状态改变
     *
     * @param isInstall true:安装 false:卸载
     * @param packageName
     */
    public void onAppInstallStateChange(boolean isInstall, String packageName) {
        boolean update_state = false;
        // Installed version as reported by GlobalUtil; compared below against the offered
        // mVersionCode.
        int version_code = GlobalUtil.getVersionCode(getApplicationContext(), packageName);
        App app = mUpdateAppMap == null ? null : mUpdateAppMap.get(packageName);
        if (isInstall) {// 安装应用
            if (app == null) {
                // 在升级应用表中没找到该应用,先请求数据
                RequestInfo request = RequestInfoFactory.getUpdateRequest(getApplicationContext(),
                        packageName);
                // The package name travels in mObject so the cache callbacks can name it when they
                // notify listeners.
                request.mObject = packageName;
                CacheManager.getInstance(getApplicationContext()).register(
                        CACHE_ID_UPDATE, request, this);
                // Listeners are notified later from onCacheSuccess or onCacheFailed, not from this
                // method.
                return;
            } else {
                // The entry is dropped once the installed version reaches the offered one. With an
                // offered version of 5 and version 5 installed, the entry is removed.
                if (app.mVersionCode <= version_code) {// 该版本号已经升级,在升级应用表中删除该应用
                    mUpdateAppMap.remove(packageName);
                    update_state = true;
                }
            }
        } else {// 删除应用
            // A positive version means some version is still reported; the entry is removed only
            // if the offered version is not newer, e.g. offered 3 with 4 reported is removed,
            // offered 5 with 4 is kept.
            if (version_code > 0) {// 原来已经安装了一个版本的应用
                if (app != null) {
                    if (app.mVersionCode <= version_code) {
                        mUpdateAppMap.remove(packageName);
                        update_state = true;
                    }
                }
            } else {
                // No installed version reported: any upgrade entry for the package is dropped.
                if (app != null) {
                    mUpdateAppMap.remove(packageName);
                    update_state = true;
                }
            }
        }

        // 通知状态变化
        notifyChange(isInstall, packageName, update_state);
    }

    @Override
    public void onCacheSuccess(int nCacheID, RequestInfo info, Object oNewData) {
        if (nCacheID == CACHE_ID_UPDATE) {
            // The response string is parsed into a list, and only its first item is considered.
            ArrayList<IDataItem> list = ApiParser.getAppList((String)oNewData, this);
            boolean update_state = false;
            if (list.size() > 0) {
                App app = (App)list.get(0);
                // 从忽略表中查找app
                String selection = "package_name = ?";
                // Looks the package up in the Ignores provider; exactly one matching row means it
                // is in the ignore table, and the method returns without notifying listeners.
                Cursor mCursor = getContentResolver().query(Ignores.CONTENT_URI,
                        null, selection, new String[] { app.mPackageName }, null);
                if (mCursor != null && mCursor.getCount() == 1) {
                    // 该app在忽略表中，不做处理
                    mCursor.close();
                    return;
                } else {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                    addUpdateApp(app);
                    update_state = true;
                }
            }
            // Also reached for an empty result, with updateChange false, so listeners still learn
            // of the install.
            notifyChange(true, (String)info.mObject, update_state);
        }

    }

    @Override
    public void onCacheFailed(int nCacheID, RequestInfo info, CacheException e) {
        if (nCacheID == CACHE_ID_UPDATE) {
            // A failed lookup still reports the install, with no change to the upgrade list.
            notifyChange(true, (String)info.mObject, false);
        }
    }

    /**
     * @param isInstall 手机应用安装状态 true:已安装 false:卸载
     * @param packageName
     * @param update_state 升级应用信息是否有变化
     */
    private void notifyChange(boolean isInstall, String packageName, boolean update_state) {
        GlobalUtil.logD("application status has changed. packageName="
                + packageName + ", updateChange=" + update_state);
        if (mInstallChangeListenerList != null) {
            // Listeners are called on the caller's thread, in registration order.
            for (OnAppInstallStateChangeListener stateChangeListener : mInstallChangeListenerList) {
                stateChangeListener.onChange(isInstall, packageName, update_state);
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice for each change.
     */
    public synchronized void registerOnAppInstallStateChangeListener(OnAppInstallStateChangeListener listener) {
        if (mInstallChangeListenerList == null) {
            mInstallChangeListenerList = new ArrayList<SohuApplication.OnAppInstallStateChangeListener>();
        }
        mInstallChangeListenerList.add(listener);
    }

    public synchronized void removeOnAppInstallStateChangeListener(OnAppInstallStateChangeListener listener) {
        if (mInstallChangeListenerList == null || mInstallChangeListenerList.size() == 0) {
            return;
        }
        // Removes only the first occurrence of the listener.
        mInstallChangeListenerList.remove(listener);
    }

    /**
     * 获取当前应用商店开始进入店的时间戳
     */
    public long getStoreStartTime() {
        // Returns 0 when no start time has been saved.
        long start = PreferenceUtil.getInstance(getApplicationContext()).getSharedLong(
                "store_start_time", 0);
        return start;
    }

    /**
     * 保存商店进入时间戳
     *
     * @param time
     */
    public void setStoreStartTime(long time) {
        PreferenceUtil.getInstance(getApplicationContext()).putSharedLong(
                "store_start_time", time);
    }

    /**
     * 获取当前应用商店退出的时间戳
     */
    public long getStoreEndTime() {
        long end = PreferenceUtil.getInstance(getApplicationContext()).getSharedLong(
                "store_end_time", 0);
        return end;
    }

    /**
     * 保存商店退出时间戳
     *
     * @param time
     */
    public void setStoreEndTime(long time) {
        PreferenceUtil.getInstance(getApplicationContext()).putSharedLong(
                "store_end_time", time);
    }

    /**
     * 保存商店是否已经接受消息
     *
     * @param status
     */
    public void setStoreExistReceiveMessageStatus(boolean status) {
        PreferenceUtil.getInstance(getApplicationContext()).putSharedBoolean("store_receive_message",
                status);
    }
}
