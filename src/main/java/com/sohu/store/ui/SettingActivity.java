/*
 * Serves the settings screen, where two preference keys get custom handling: "clean_cache" wipes
 * the data cache and the cache directory on a background thread, and "check_update" starts a
 * client update check. The check goes through CacheManager under CACHE_ID_CHECK_UPDATE, and its
 * result comes back through onCacheSuccess or onCacheFailed, which close the wait dialog created
 * in onCreateDialog. The flag mCancelUpdate is shared by the click handler, the dialog's cancel
 * listener, onDestroy and both callbacks, so a result that arrives after the user cancels or
 * leaves is ignored. A successful check either stores the update details in preferences and offers
 * install or download, or removes those stored details.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.model.Update;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WaitDialog;
import com.sohu.store.util.DateUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.PreferenceUtil;
import com.sohu.store.util.StringUtil;

import java.io.File;

/**
 * App设置页面
 */

public final class SettingActivity extends PreferenceActivity implements
		OnCacheListener {

	/**
	 * Request id used to register and unregister the check, and matched in both callbacks to pick
	 * out its results.
	 */
	private final int CACHE_ID_CHECK_UPDATE = 1;

	/**
	 * Dialog id shared by showDialog, onCreateDialog and safeDismissDialog.
	 */
	private final int DIALOG_CHECK_UPDATE = 1;

	/**
	 * True after a cancel or onDestroy and reset to false when a new check starts; while true,
	 * both callbacks do nothing.
	 */
	private boolean mCancelUpdate;

	/**
	 * Kept so the same request object can be unregistered later; it stays null until the first
	 * check, which lets onDestroy skip unregistering.
	 */
	private RequestInfo mClientCheckUpdateRequestInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be called before content is added, so it comes before super.onCreate and
		// addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The keys "clean_cache" and "check_update" in this resource are matched in
		// onPreferenceTreeClick.
		addPreferencesFromResource(R.layout.activity_setting);
	}

	@Override
	protected void onDestroy() {
		// The flag is set before unregistering, so any callback that still arrives is dropped.
		if (mClientCheckUpdateRequestInfo != null) {
			mCancelUpdate = true;
			CacheManager.getInstance(getApplicationContext()).unregister(
					CACHE_ID_CHECK_UPDATE, mClientCheckUpdateRequestInfo,
					SettingActivity.this, true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Becomes true when a download of this client is already running, queued or paused; in
		// that case no new check is started.
		boolean isCheckUpdate = false;
		if (StringUtil.equals("clean_cache",
				preference.getKey())) {
			// File and cache deletion runs off the UI thread, and the toast is shown in
			// onPostExecute back on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// 清空数据缓存
					CacheManager.getInstance(getApplicationContext())
							.cleanCache(null, null);

					// 清空文件缓存
					File[] files = getCacheDir().listFiles();
					// listFiles returns null if the directory cannot be read. Only top-level
					// entries are deleted, their results are ignored, and File.delete leaves
					// non-empty subdirectories in place.
					if (files != null && files.length > 0) {
						for (File file : files) {
							file.delete();
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					GlobalUtil.shortToast(SettingActivity.this,
							R.string.toast_clear_cache_success, getResources()
									.getDrawable(R.drawable.ic_yes));
				}
			}.execute();
		} else if (StringUtil.equals("check_update",
				preference.getKey())) {

			// 检查网络
			if (!NetworkUtil.isNetworkAvailable(SettingActivity.this)) {
				// Without a network the click returns false at once, before any dialog or request.
				GlobalUtil.shortToast(SettingActivity.this,
						R.string.toast_check_update_latest_no_network,
						getResources().getDrawable(R.drawable.ic_info));
				return false;
			}

			// Cleared here so a cancel from an earlier check does not suppress this one's results.
			mCancelUpdate = false;

			ContentResolver contentResolver = getContentResolver();
			// Looks up the stored download record for this client's own package name.
			com.sohu.store.provider.PackageInfo pi = PackageInfo
					.getPackageInfo(contentResolver, Constants.PACKAGE_NAME);
			if (pi != null) {
				int downloadState = pi
						.getDownloadState(SettingActivity.this);
				// Running or queued downloads get one toast and paused downloads get another;
				// either way isCheckUpdate is set so the check is skipped.
				if (DownloadManager.isDownloadRunning(downloadState)
						|| DownloadManager.isDownloadQueue(downloadState)) {
					GlobalUtil.shortToast(
							SettingActivity.this,
							R.string.toast_new_verson_client_in_download_queue,
							getResources().getDrawable(R.drawable.ic_info));
					isCheckUpdate = true;
				} else if (DownloadManager.isDownloadPause(downloadState)) {
					// 新版本已经开始下载，但是暂停中
					GlobalUtil.shortToast(
							SettingActivity.this,
							R.string.toast_new_verson_client_in_download_queue_continue,
							getResources().getDrawable(R.drawable.ic_info));
					isCheckUpdate = true;
				}
			}

			// Reached when there is no record or its state is none of running, queued or paused.
			if (!isCheckUpdate) {
				// The wait dialog is shown first, and either callback dismisses it.
				showDialog(DIALOG_CHECK_UPDATE);
				mClientCheckUpdateRequestInfo = RequestInfoFactory
						.getClientCheckUpdateRequest(SettingActivity.this);
				CacheManager.getInstance(getApplicationContext()).register(
						CACHE_ID_CHECK_UPDATE, mClientCheckUpdateRequestInfo,
						SettingActivity.this);
			}
		} else {
			// Other preferences get the default handling.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		// Handled clicks return true, including those that only showed a download toast.
		return true;
	}

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo request, Object jsonObj) {
		// Ignores other ids and any result arriving after a cancel or destroy.
		if (notifyID == CACHE_ID_CHECK_UPDATE && !mCancelUpdate) {
			GlobalUtil.safeDismissDialog(this, DIALOG_CHECK_UPDATE);

			final PreferenceUtil spHelper = PreferenceUtil
					.getInstance(getApplicationContext());
			// The check time is recorded for every successful response, whether or not an update
			// is found.
			spHelper.putSharedLongAsyn("client_update_checktime",
					System.currentTimeMillis());

			// The response is cast to a String and parsed. An update counts only if parsing gives
			// non-null and the remote version code is higher: remote 12 against installed 11 shows
			// the dialog, while 11 against 11 takes the no-update path and clears the stored
			// details.
			final Update update = ApiParser.getClientUpdate((String) jsonObj);
			if (update != null
					&& update.mApp.mVersionCode > GlobalUtil
							.getVersionCode(SettingActivity.this)) {
				// 有更新
				saveUpdateInfo(spHelper, update);

				// 显示更新对话框
				new AlertDialog.Builder(
						SettingActivity.this)
						.setIcon(R.drawable.ic_dialog_question)
						.setTitle(R.string.dialog_check_update_available_title)
						.setMessage(
								R.string.dialog_check_update_available_message)
						.setPositiveButton(R.string.btn_update_client,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										PackageState state = PackageState.UNKNOW;
										com.sohu.store.provider.PackageInfo pi = PackageInfo
												.getPackageInfo(
														getApplicationContext()
																.getContentResolver(),
														Constants.PACKAGE_NAME,
														update.mApp.mVersionCode);
										if (pi != null) {
											state = pi.getState();
										}

										// If the package at the new version code is in an
										// installable state, the already downloaded file is
										// installed. Otherwise a download starts only when there
										// is space for mSize, and nothing happens if space is
										// short.
										if (PackageInfo
												.isStatusCanInstall(PackageInfo
														.getPackageState(
																getApplicationContext(),
																Constants.PACKAGE_NAME,
																update.mApp.mVersionCode))) {
											// 已经下载，直接安装
											File file = pi.getDownloadedFile(getApplicationContext().getContentResolver());
											
											// Opens the installer on the downloaded file's URI for
											// this package and version.
											GlobalUtil.startApkInstallActivity(
													getApplicationContext(),
													Constants.PACKAGE_NAME,
													update.mApp.mVersionCode,
													Uri.fromFile(file));
										} else if (DownloadManager.getInstance(getApplicationContext()).isHasEnoughSpaceDownload(getApplicationContext(), update.mApp.mSize)) {
                                            // 磁盘空间够下载
                                            // 下载文件
                                            DownloadManager.getInstance(getApplicationContext()).downloadFile(
                                                    getApplicationContext(), 
                                                    null, 
                                                    0, 
                                                    String.valueOf(update.mApp.mId), 
                                                    update.mApp.mFileUrl, 
                                                    getString(R.string.app_name), 
                                                    Constants.PACKAGE_NAME, 
                                                    update.mApp.mSize, 
                                                    0, 
                                                    update.mApp.mIconUrl, 
                                                    update.mApp.mVersionCode, 
                                                    update.mApp.mVersionName, 
                                                    GlobalUtil.getVersionCode(SettingActivity.this, Constants.PACKAGE_NAME), 
                                                    GlobalUtil.getVersionName(SettingActivity.this, Constants.PACKAGE_NAME), 
                                                    String.valueOf(5), 
                                                    getString(R.string.menu_manager), 
                                                    String.valueOf(200), 
                                                    getString(R.string.local_manage_group_update), 
                                                    "0", "", 2);
                                        }
									}

								}).setNegativeButton(R.string.btn_cancel, null)
						.show();
			} else {
				// 没有更新
				deleteUpdateInfo(spHelper);

				GlobalUtil.shortToast(SettingActivity.this,
						R.string.toast_check_update_latest_message,
						getResources().getDrawable(R.drawable.ic_info));
			}
		}
	}

	/**
	 * Stores seven update keys, the date formatted as yyyy-MM-dd. deleteUpdateInfo removes the
	 * same seven keys, so both lists must be changed together.
	 */
	private void saveUpdateInfo(final PreferenceUtil spHelper,
			final Update update) {
		spHelper.putSharedString("client_update_version_name",
				update.mApp.mVersionName);
		spHelper.putSharedInt("client_update_version_code",
				update.mApp.mVersionCode);
		spHelper.putSharedString("client_update_date",
				DateUtil.format(update.mApp.mLastUpdateDate, "yyyy-MM-dd"));
		spHelper.putSharedString("client_update_message",
				update.mApp.mDescription);
		spHelper.putSharedString("client_update_uri",
				update.mApp.mFileUrl);
		spHelper.putSharedLong("client_update_size",
				update.mApp.mSize);
		spHelper.putSharedString("client_update_icon_uri",
				update.mApp.mIconUrl);
	}

	/**
	 * Called when no newer version exists, so stale update details do not remain in preferences.
	 */
	private void deleteUpdateInfo(final PreferenceUtil spHelper) {
		spHelper.removeShare("client_update_version_name",
				"client_update_version_code",
				"client_update_date",
				"client_update_message",
				"client_update_uri",
				"client_update_size",
				"client_update_icon_uri");
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo,
			CacheException error) {
		// A failed check shows the same "latest version" toast as the no-update path, after
		// closing the wait dialog.
		if (notifyID == CACHE_ID_CHECK_UPDATE && !mCancelUpdate) {
			GlobalUtil.safeDismissDialog(this, DIALOG_CHECK_UPDATE);
			GlobalUtil.shortToast(SettingActivity.this,
					R.string.toast_check_update_latest_message,
					getResources().getDrawable(R.drawable.ic_info));
		}
	}

	/**
	 * Called through showDialog and keyed by the dialog id; unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == DIALOG_CHECK_UPDATE) {
			Activity parentActiivty = getParent();
			// When this activity is hosted in a parent activity, the dialog is built on the
			// parent; otherwise it is built on this activity.
			dialog = new WaitDialog(parentActiivty != null ? parentActiivty : this);
			dialog.setTitle(R.string.dialog_check_update_title);
			((WaitDialog) dialog).setMessage(getString(R.string.dialog_check_update_wait_message));
			((WaitDialog) dialog).setProgressVisibility(true);
			// Backing out of the wait dialog aborts the check: the flag is set and the request is
			// unregistered, just as in onDestroy.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mCancelUpdate = true;
					CacheManager.getInstance(getApplicationContext())
							.unregister(CACHE_ID_CHECK_UPDATE,
									mClientCheckUpdateRequestInfo,
									SettingActivity.this, true);
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
