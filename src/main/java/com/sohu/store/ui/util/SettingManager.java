/*
 * Caches the app's user settings from the default shared preferences in one process-wide instance.
 * On construction it reads every cached setting with its default and registers itself as a change
 * listener. From then on, each preference change refreshes only the field for that key. Callers
 * read the cached fields through getters and write the download tool and download path through
 * setters that commit to the preferences.
 */
package com.sohu.store.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String SETTING_KEY_NOWIFI_HIDE_ICON = "nowifi_hide_icon";
    public static final String SETTING_KEY_NOWIFI_WARN_DOWNLOAD = "nowifi_warn_download";
    public static final String SETTING_KEY_DOWNLOAD_TOOL = "download_tool";
    public static final String SETTING_KEY_DOWNLOAD_COMPLETE_PLAY_SOUND = "download_complete_play_sound";
    public static final String SETTING_KEY_DOWNLOAD_COMPLETE_START_INSTALL = "download_complete_start_install";
    public static final String SETTING_KEY_INSTALL_COMPLETE_DELETE_APK = "install_complete_delete_apk";
    public static final String SETTING_KEY_DOWNLOAD_PATH = "download_path";
    /**
     * check_update and clean_cache have keys here but no cached field or default, so this class
     * does not track them.
     */
    public static final String SETTING_KEY_CHECK_UPDATE = "check_update";
    public static final String SETTING_KEY_CLEAN_CACHE = "clean_cache";

    public static final boolean SETTING_DEFAULT_NOWIFI_HIDE_ICON = false;
    public static final boolean SETTING_DEFAULT_NOWIFI_WARN_DOWNLOAD = false;
    public static final String SETTING_DEFAULT_DOWNLOAD_TOOL = "select";
    public static final boolean SETTING_DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND = false;
    public static final boolean SETTING_DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL = true;
    public static final boolean SETTING_DEFAULT_INSTALL_COMPLETE_DELETE_APK = false;
    public static final String SETTING_DEFAULT_DOWNLOAD_PATH = "sdcard";
    
    /**
     * These are the only values the setters below write.
     */
    public static final String SETTING_VALUE_DOWNLOAD_TOOL_SELECT = "select";
    public static final String SETTING_VALUE_DOWNLOAD_TOOL_DEFAULT = "default";
    public static final String SETTING_VALUE_DOWNLOAD_TOOL_XUNLEI = "xunlei";
    public static final String SETTING_VALUE_DOWNLOAD_PATH_SDCARD = "sdcard";
    public static final String SETTING_VALUE_DOWNLOAD_PATH_PHONE = "phone";

    /**
     * The static reference also keeps the registered listener reachable, since SharedPreferences
     * does not strongly hold its listeners.
     */
    private static SettingManager sInstance;

    private final SharedPreferences mPreferences;

    private boolean mNoWifiHideIcon;
    private boolean mNoWifiWarnDownload;
    private String mDownloadTool;
    private boolean mDownloadCompletePlaySound;
    private boolean mDownloadCompleteStartInstall;
    private boolean mInstallCompleteDeleteApk;
    private String mDownloadPath;

    private SettingManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sync();
    }

    /**
     * The first caller's Context builds the instance. Later calls return that instance and ignore
     * the Context they pass.
     */
    public static SettingManager getInstance(Context context) {
        synchronized (SettingManager.class) {
            if (sInstance == null) {
                sInstance = new SettingManager(context);
            }
        }

        return sInstance;
    }

    /**
     * The listener is registered before the reads, so the cached values stay current after
     * construction.
     */
    private void sync() {
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        mNoWifiHideIcon = mPreferences.getBoolean(SETTING_KEY_NOWIFI_HIDE_ICON,
                SETTING_DEFAULT_NOWIFI_HIDE_ICON);
        mNoWifiWarnDownload = mPreferences.getBoolean(SETTING_KEY_NOWIFI_WARN_DOWNLOAD,
                SETTING_DEFAULT_NOWIFI_WARN_DOWNLOAD);
        mDownloadPath = mPreferences.getString(SETTING_KEY_DOWNLOAD_PATH,
                SETTING_DEFAULT_DOWNLOAD_PATH);
        mDownloadTool = mPreferences.getString(SETTING_KEY_DOWNLOAD_TOOL,
                SETTING_DEFAULT_DOWNLOAD_TOOL);
        mDownloadCompletePlaySound = mPreferences.getBoolean(SETTING_KEY_DOWNLOAD_COMPLETE_PLAY_SOUND,
                SETTING_DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND);
        mDownloadCompleteStartInstall = mPreferences.getBoolean(SETTING_KEY_DOWNLOAD_COMPLETE_START_INSTALL,
                SETTING_DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL);
        mInstallCompleteDeleteApk = mPreferences.getBoolean(SETTING_KEY_INSTALL_COMPLETE_DELETE_APK,
                SETTING_DEFAULT_INSTALL_COMPLETE_DELETE_APK);
    }

    /**
     * Only the seven cached keys are handled. Any other key, including check_update and
     * clean_cache, is ignored. Each branch rereads the stored value with the same default used in
     * sync.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SETTING_KEY_NOWIFI_HIDE_ICON.equals(key)) {
            mNoWifiHideIcon = mPreferences.getBoolean(SETTING_KEY_NOWIFI_HIDE_ICON,
                    SETTING_DEFAULT_NOWIFI_HIDE_ICON);
        } else if (SETTING_KEY_NOWIFI_WARN_DOWNLOAD.equals(key)) {
            mNoWifiWarnDownload = mPreferences.getBoolean(SETTING_KEY_NOWIFI_WARN_DOWNLOAD,
                    SETTING_DEFAULT_NOWIFI_WARN_DOWNLOAD);
        } else if (SETTING_KEY_DOWNLOAD_PATH.equals(key)) {
            mDownloadPath = mPreferences.getString(SETTING_KEY_DOWNLOAD_PATH,
                    SETTING_DEFAULT_DOWNLOAD_PATH);
        } else if (SETTING_KEY_DOWNLOAD_TOOL.equals(key)) {
            mDownloadTool = mPreferences.getString(SETTING_KEY_DOWNLOAD_TOOL,
                    SETTING_DEFAULT_DOWNLOAD_TOOL);
        } else if (SETTING_KEY_DOWNLOAD_COMPLETE_PLAY_SOUND.equals(key)) {
            mDownloadCompletePlaySound = mPreferences.getBoolean(SETTING_KEY_DOWNLOAD_COMPLETE_PLAY_SOUND,
                    SETTING_DEFAULT_DOWNLOAD_COMPLETE_PLAY_SOUND);
        } else if (SETTING_KEY_DOWNLOAD_COMPLETE_START_INSTALL.equals(key)) {
            mDownloadCompleteStartInstall = mPreferences.getBoolean(SETTING_KEY_DOWNLOAD_COMPLETE_START_INSTALL,
                    SETTING_DEFAULT_DOWNLOAD_COMPLETE_START_INSTALL);
        } else if (SETTING_KEY_INSTALL_COMPLETE_DELETE_APK.equals(key)) {
            mInstallCompleteDeleteApk = mPreferences.getBoolean(SETTING_KEY_INSTALL_COMPLETE_DELETE_APK,
                    SETTING_DEFAULT_INSTALL_COMPLETE_DELETE_APK);
        }
    }

    public boolean isNoWifiHideIcon() {
        return mNoWifiHideIcon;
    }

    public boolean isNoWifiWarnDownload() {
        return mNoWifiWarnDownload;
    }

    public String getDownloadTool() {
        return mDownloadTool;
    }

    /**
     * which maps 0 to xunlei, 1 to default and any other value to select. For example, 2 or -1
     * both store select. The field is set at once, and the commit then also triggers
     * onSharedPreferenceChanged for the same key.
     */
    public void setDownloadTool(int which) {
        if (which == 0) {
            mDownloadTool = SETTING_VALUE_DOWNLOAD_TOOL_XUNLEI;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(SETTING_KEY_DOWNLOAD_TOOL, SETTING_VALUE_DOWNLOAD_TOOL_XUNLEI);
            editor.commit();
        } else if (which == 1) {
            mDownloadTool = SETTING_VALUE_DOWNLOAD_TOOL_DEFAULT;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(SETTING_KEY_DOWNLOAD_TOOL, SETTING_VALUE_DOWNLOAD_TOOL_DEFAULT);
            editor.commit();
        } else {
            mDownloadTool = SETTING_VALUE_DOWNLOAD_TOOL_SELECT;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(SETTING_KEY_DOWNLOAD_TOOL, SETTING_VALUE_DOWNLOAD_TOOL_SELECT);
            editor.commit();
        }
    }

    public boolean isDownloadCompletePlaySound() {
        return mDownloadCompletePlaySound;
    }

    public boolean isDownloadCompleteStartInstall() {
        return mDownloadCompleteStartInstall;
    }

    public boolean isInstallCompleteDeleteApk() {
        return mInstallCompleteDeleteApk;
    }

    public String getDownloadPath() {
        return mDownloadPath;
    }
    
    /**
     * Only sdcard or phone is accepted. Null or any other string writes nothing and returns false.
     * The cached mDownloadPath is not set here; it is updated when the commit fires
     * onSharedPreferenceChanged.
     */
    public boolean setDownloadPath(String path) {
        if (path != null 
            && (SETTING_VALUE_DOWNLOAD_PATH_SDCARD.equals(path)
                || SETTING_VALUE_DOWNLOAD_PATH_PHONE.equals(path))) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(SETTING_KEY_DOWNLOAD_PATH, path);
            // commit writes synchronously. Its success flag is ignored, so true means the path was
            // valid, not that it was saved.
            editor.commit();
            return true;
        }
        return false;
    }
}
