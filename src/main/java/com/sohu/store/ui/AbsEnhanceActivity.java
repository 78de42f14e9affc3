/*
 * Shared base for the store's screens. onCreate fetches the cache and setting managers, and
 * setupViews finds the progress, error and message views in the current layout. These views switch
 * between three states: loading, content, and network error. Tapping the error area calls
 * doExecutory with the retry code, which reruns the setupData hooks. As an OnCacheListener, it
 * shows the error state when an api-type request fails. downloadFile may first ask for
 * confirmation off Wi-Fi, then downloadFileInternal works out a status code and hands the app's
 * fields to DownloadManager.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResType;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Helpers;
import com.sohu.store.model.App;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.StringUtil;

/**
 * Activity基类
 */
public abstract class AbsEnhanceActivity extends Activity implements IEnhanceActivity, OnCacheListener {
    /**
     * Both managers are set in onCreate, so they are null until this class's onCreate has run.
     */
    protected CacheManager          mCacheManager;
    protected SettingManager        mSettingManager;
    /**
     * View fields are filled by setupViews from whatever layout is set; an absent id leaves the
     * field null, which is why most methods below check them.
     */
    protected View                  mProgressView;
    protected View                  mFullscreenErrorView;
    protected TextView              mFullTextView;

    /**
     * Status codes reported alongside the download id; onDownload gets -1 as the id when the user
     * cancels in the Wi-Fi warning dialog.
     */
    public interface OnDownloadFileListener {
        /** 正常执行下载 */
        public static final int STATUS_NORMAL = 0;
        /** 取消下载(没有继续下载) */
        public static final int STATUS_DOWNLOAD_CANCEL = 1;
        /** sd卡空间不足 */
        public static final int STATUS_SDCARD_NOT_ENOUGH = 2;
        /** 没有网络 */
        public static final int STATUS_NO_NETWORK = 3;
        /** 没有sd卡，并且应用配置中选择sd卡 */
        public static final int STATUS_NO_SDCARD = 4;

        /**
         * Called with the id returned by DownloadManager.downloadFile, or -1 on cancel, plus one
         * of the status constants above.
         */
        void onDownload(long id, int status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCacheManager = CacheManager.getInstance(getApplicationContext());
        mSettingManager = SettingManager.getInstance(getApplicationContext());
    }

    /**
     * Must run after the content view is set, since every field comes from findViewById on the
     * current layout.
     */
    protected void setupViews() {
        mProgressView = findViewById(R.id.func_guide_frame);

        mFullscreenErrorView = findViewById(R.id.fullscreen_error_area);
        mFullTextView = (TextView) findViewById(R.id.message_txt);
        // Looks up the error area again only to attach the retry click listener; with no such view
        // there is no retry on tap.
        View view = findViewById(R.id.fullscreen_error_area);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading state first, so the progress view is visible while
                    // doExecutory reruns the data hooks.
                    changeNetworkErrorState(true);
                    doExecutory(Constants.RESULT_CODE_NETWORK_RETRY);
                }
            });
        }
    }

    /**
     * Empty by default; doExecutory calls it on retry only when the launching intent has
     * "extra_show_banner" set.
     */
    protected void setupBannerData() {
    }

    /**
     * Empty by default; subclasses load their data here, and both the retry path and list
     * load-more call it again.
     */
    protected void setupData() {
    }

    /**
     * The main content, hidden during loading and error; it may be null, and most callers check
     * for that.
     */
    protected abstract View getContentView();

    /**
     * 改变data数据赋值控件显示与隐藏状态
     * 
     * @param hide 是否隐藏内容，设置参数true出现载入进度框
     */
    protected void changeContentViewState(boolean hide) {
        // true shows the progress view and hides the content; false does the reverse. The error
        // area is left as it is in both cases.
        if (hide) {
            if (mProgressView != null) {
                FuncGuide.show(mProgressView);
            }
            if (getContentView() != null) {
                getContentView().setVisibility(View.GONE);
            }
        } else {
            if (mProgressView != null) {
                FuncGuide.hide(mProgressView);
            }
            if (getContentView() != null) {
                getContentView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 改变mProgressViewv控件显示与隐藏状态
     * 
     * @param visibility
     */
    protected void changeProgressViewState(int visibility) {
        // Any value other than VISIBLE, whether INVISIBLE or GONE, hides the progress view.
        if (mProgressView != null) {
            if (visibility == View.VISIBLE) {
                FuncGuide.show(mProgressView);
            } else {
                FuncGuide.hide(mProgressView);
            }
        }
    }

    protected void setFullText(int resId) {
        final String message = getString(resId);
        setFullText(message);
    }

    protected void setFullText(final String message) {
        // A null or empty message keeps whatever text the view already had.
        if (mFullTextView != null && !StringUtil.isEmpty(message)) {
            mFullTextView.setText(message);
        }
    }

    /**
     * 显示全屏异常提示信息
     */
    protected void showFullText(boolean flag) {
        // Unlike the other state methods this has no null checks, so setupViews must have found
        // every view and getContentView must be non-null before passing true.
        if (flag) {
            mFullTextView.setVisibility(View.VISIBLE);
            mFullscreenErrorView.setVisibility(View.GONE);
            FuncGuide.hide(mProgressView);
            getContentView().setVisibility(View.GONE);
        } else {
            mFullTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 改变网络出错空间状态
     */
    protected void changeNetworkErrorState(boolean hide) {
        // The content is hidden in both branches: true means retry loading (error gone, progress
        // shown), false means error shown with progress hidden.
        if (hide) {
            if (mFullscreenErrorView != null) {
                mFullscreenErrorView.setVisibility(View.GONE);
            }
            if (mProgressView != null) {
                FuncGuide.show(mProgressView);
            }
            if (getContentView() != null) {
                getContentView().setVisibility(View.GONE);
            }
        } else {
            if (mFullscreenErrorView != null) {
                mFullscreenErrorView.setVisibility(View.VISIBLE);
            }
            if (mProgressView != null) {
                FuncGuide.hide(mProgressView);
            }
            if (getContentView() != null) {
                getContentView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
    }

    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException exception) {
        // Only failures of ResType.api requests switch to the error state; failures of other types
        // leave the screen unchanged.
        if (requestInfo.mType == ResType.api) {
            changeNetworkErrorState(false);
        }
    }

    /** 用于异步线程与非线程中获得当前Activity,提供更新UI */
    @Override
    public Activity getActivity() {
        // When embedded as a child activity, returns the parent instead of this one.
        return isChild() ? getParent() : this;
    }
    
    @Override
    public void doExecutory(int channel) {
        // Only the network retry channel is handled here; other channel values do nothing unless a
        // subclass overrides this.
        if(channel == Constants.RESULT_CODE_NETWORK_RETRY){
            boolean showBand =  getIntent().getBooleanExtra("extra_show_banner", false);
            if(showBand){
                setupBannerData();
            }
            setupData();
        }
    }

    protected SohuApplication getSohuApplication() {
        return (SohuApplication) getApplication();
    }

    protected void downloadFile(final App app, final OnDownloadFileListener listener,
            final String oneTabId, final String onwTabName, final String twoTabId,
            final String twoTabName, final String menuId, final String menuName, final int queryChannel) {
        // The warning dialog appears only when the setting asks for it and Wi-Fi is not available;
        // otherwise the download proceeds at once.
        if (mSettingManager.isNoWifiWarnDownload() && !NetworkUtil.isWifiNetworkAvailable(this)) {
            // The dialog is built on the parent when this activity is embedded, otherwise on
            // itself.
            Activity activity = getParent() == null ? this : getParent();
            WarnDialog dialog = new WarnDialog(activity);
            dialog.setIcon(R.drawable.ic_dialog_question);
            dialog.setTitle(R.string.dialog_no_wifi_download_title);
            dialog.setMessage(R.string.dialog_no_wifi_download_message);
            dialog.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadFileInternal(app, listener, oneTabId, onwTabName,
                            twoTabId, twoTabName, menuId, menuName, queryChannel);
                }
            });
            dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling reports id -1 with STATUS_DOWNLOAD_CANCEL, and no download is
                    // started.
                    if (listener != null) {
                        listener.onDownload(-1, OnDownloadFileListener.STATUS_DOWNLOAD_CANCEL);
                    }
                }
            });
            dialog.show();
        } else {
            downloadFileInternal(app, listener, oneTabId, onwTabName,
                    twoTabId, twoTabName, menuId, menuName, queryChannel);
        }
    }

    protected void downloadFileInternal(final App app, final OnDownloadFileListener listener,
            final String oneTabId, final String onwTabName, final String twoTabId,
            final String twoTabName, final String menuId, final String menuName, final int queryChannel) {
        Activity activity = getParent() == null ? this : getParent();

        // The SD card check comes before the network check, so if both fail the status is
        // STATUS_NO_SDCARD and only the SD card toast shows.
        int status = OnDownloadFileListener.STATUS_NORMAL;
        if (StringUtil.equals("sdcard", mSettingManager.getDownloadPath())
                && !Helpers.isExternalMediaMounted()) {
            GlobalUtil.shortToast(this, R.string.toast_download_no_sdcard, getResources()
                    .getDrawable(R.drawable.ic_exclamation));
            status = OnDownloadFileListener.STATUS_NO_SDCARD;
        } else {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                GlobalUtil.shortToast(this, R.string.toast_download_no_network, getResources()
                        .getDrawable(R.drawable.ic_exclamation));
                status = OnDownloadFileListener.STATUS_NO_NETWORK;
            }
        }
        // The download is still requested when status is not NORMAL, and the status goes to
        // DownloadManager. If the space check returns false, neither downloadFile nor the listener
        // is called.
        if (DownloadManager.getInstance(this).isHasEnoughSpaceDownload(activity, app.mSize)) {
            long id = DownloadManager.getInstance(this).downloadFile(activity, listener, status,
                    app.mId, app.mFileUrl, app.mName, app.mPackageName, app.mSize, (long) app.mRating,
                    app.mIconUrl, app.mVersionCode, app.mVersionName, app.mCurVersionCode,
                    app.mCurVersionName, oneTabId, onwTabName, twoTabId, twoTabName, menuId, menuName, queryChannel);
            if (listener != null) {
                listener.onDownload(id, status);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Embedded activities pass back presses up to the parent, which decides what back does.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
