/*
 * Builds the dialogs an activity asks for by id; only the client-update prompt is handled. Its
 * update button reads pending update details from the default shared preferences when it is
 * clicked. It then either installs an APK that is already downloaded for that version or queues a
 * new download through the DownloadManager singleton.
 */
package com.sohu.store.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.util.GlobalUtil;

import java.io.File;

public class DialogHandler {

    private final Activity mActivity;
    /**
     * These are the default shared preferences of the activity, where the client_update_* values
     * are read.
     */
    private final SharedPreferences mPreferences;

    public DialogHandler(Activity activity) {
        this.mActivity = activity;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Any id other than Constants.DIALOG_CLIENT_UPDATE returns null, so callers get no dialog for
     * unknown ids.
     */
    public Dialog createDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Constants.DIALOG_CLIENT_UPDATE: {
                dialog = createClientUpdateDialog();
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    public Dialog createClientUpdateDialog() {
        WarnDialog dialog = new WarnDialog(mActivity);
        dialog.setIcon(R.drawable.ic_dialog_question);
        dialog.setTitle(R.string.dialog_check_update_available_title);
        dialog.setMessage(R.string.dialog_check_update_available_message);
        dialog.setPositiveButton(R.string.btn_update_client, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The values are read at click time, not when the dialog is built, so the latest
                // stored update details are used. Missing keys fall back to an empty appId, a null
                // URL or icon, size -1, version code 0 and an empty version name.
                String appId = mPreferences.getString("client_update_appId", "");
                String downloadUrl = mPreferences.getString("client_update_uri", null);
                long fileSize = mPreferences.getLong("client_update_size", -1);
                String iconUrl = mPreferences.getString("client_update_icon_uri", null);
                int versionCode = mPreferences.getInt("client_update_version_code", 0);
                String versionName = mPreferences.getString("client_update_version_name", "");
                PackageState state = PackageState.UNKNOW;

                com.sohu.store.provider.PackageInfo pi = com.sohu.store.provider.PackageInfo.getPackageInfo(
                        mActivity.getContentResolver(), Constants.PACKAGE_NAME, versionCode);
                if (pi != null) {
                    state = pi.getState();
                }

                // The branch below is decided by this result, which replaces the state taken from
                // pi. The package and version looked up are those of the store itself, as set by
                // Constants.PACKAGE_NAME and the stored version code.
                state = com.sohu.store.provider.PackageInfo.getPackageState(mActivity,
                        Constants.PACKAGE_NAME, versionCode);
                // If the package state allows installation, the downloaded file from the provider
                // record is handed straight to the install activity. No new download is started in
                // that case.
                if (com.sohu.store.provider.PackageInfo.isStatusCanInstall(state)) {
                    // 文件存在直接安装
                    File file = pi.getDownloadedFile(mActivity.getContentResolver());
                    GlobalUtil.startApkInstallActivity(mActivity, Constants.PACKAGE_NAME,
                            versionCode, Uri.fromFile(file));
                } else {
                    // A download is queued only when the space check for fileSize passes.
                    // Otherwise this listener does nothing further.
                    if (DownloadManager.getInstance(mActivity.getApplicationContext()).isHasEnoughSpaceDownload(
                            mActivity, fileSize)) {
                        // The download uses the app name as its title and the stored update URL,
                        // size and icon. The currently installed version code and name are passed
                        // next to the new ones. The trailing string arguments are fixed
                        // placeholder values.
                        DownloadManager.getInstance(mActivity.getApplicationContext()).downloadFile(
                                mActivity.getApplicationContext(), null, 0, appId, downloadUrl,
                                mActivity.getString(R.string.app_name), Constants.PACKAGE_NAME, fileSize, 0,
                                iconUrl, versionCode, versionName,
                                GlobalUtil.getVersionCode(mActivity.getApplicationContext(), Constants.PACKAGE_NAME),
                                GlobalUtil.getVersionName(mActivity.getApplicationContext(), Constants.PACKAGE_NAME),
                                "-1", "", "-1", "", "0", "", Constants.QUERY_CHANNEL_NORMAL);
                    }
                }
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel, null);

        return dialog;
    }
}
