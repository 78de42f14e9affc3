/*
 * Reacts to system and in-app broadcasts around an app's download, install and removal, moving the
 * matching PackageInfo record through its PackageState values and committing it to the content
 * provider. A file VIEW intent stores the apk location in the static mFileMap and a version in the
 * static mVersionCode, and ACTION_DELETE also sets mVersionCode. Later PACKAGE_ADDED and
 * PACKAGE_REMOVED broadcasts read these statics, so state carries across receiver instances.
 * Download completion posts work to mHandler, and download and install events are reported through
 * CacheManager; failed download reports are saved through DownloadLog.
 */
package com.sohu.store.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.Downloads;
import com.sohu.store.log.DownloadLog;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.WelcomeActivity;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SohuReceiver extends BroadcastReceiver implements OnCacheListener{

	//手机安装结果
	private static final int INSTALL_SUCCESS = 1;//安装成功
	private static final int INSTALL_ERROR_FILE_NOT_EXIST = 2;//文件不存在
	private static final int INSTALL_ERROR_FILE_INVALID = 3;//安装文件非法
	/**
	 * Both completion paths use this delay, so the install message and the success broadcasts are
	 * queued in posting order.
	 */
	private static final int MESSAGE_NO_DELAY_TIME = 0;//延迟时间为零.
	private static final int MESSAGE_BROADCAST_INSTALL = 1001; // 发送下载成功及下载完成广播.
	private static final int MESSAGE_INSTALL = 1002;//启动应用程序安装.
	/**
	 * 保存包名与对应apk文件路径
	 */
	private static final Map<String, Uri> mFileMap = new HashMap<String, Uri>();

	/**
	 * Reassigned on every onReceive. mHandler and onCacheFailed read it because they run after
	 * onReceive has returned and receive no context of their own.
	 */
	private Context mContext;

	/**
	 * Static so it outlives a single broadcast. It is -1 until a VIEW or ACTION_DELETE intent sets
	 * it, and the PACKAGE_REMOVED branch reads it to find the record for that exact version.
	 */
	private static int mVersionCode = -1;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		String action = intent.getAction();
		// Only a VIEW with the DEFAULT category and a file: URI is recorded, keyed by
		// extra_package_name. A later PACKAGE_ADDED for that package can then find the apk to
		// delete.
		if(action.equals("android.intent.action.VIEW")){
			Set<String> categorySet = intent.getCategories();
			boolean defaultCategory = false;
			if(categorySet != null){
				defaultCategory = categorySet.contains("android.intent.category.DEFAULT");
			}
			String scheme = intent.getData().getScheme();
			boolean fileDataScheme = scheme.equals("file");
			if(defaultCategory && fileDataScheme){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("extra_package_name");
				// Bundle.getInt returns 0 when extra_version_code is absent, and that 0 overwrites
				// any earlier value.
				mVersionCode = bundle.getInt("extra_version_code");
				Uri filePath = intent.getData();
				if(null != packageName){
					mFileMap.put(packageName, filePath);
				}
			}
		}

		// This if starts a chain separate from the VIEW check above; a VIEW action matches none of
		// the branches below.
		if(action.equals("sohu.intent.action.DOWNLOAD_COMPLETED")){
			Uri uri = intent.getData();
			if(null != uri){
				ContentResolver resolver = context.getContentResolver();
				// Reads only the status and file path of the download row named by the intent's
				// URI.
				Cursor cursor = resolver.query(uri, new String[]{
						"status", "_data"}, null, null, null);
				if(null != cursor){
					int statusCode = -1;//下载状态
					String fileDir = null;//文件路径
					// Only the first row is read. If the cursor is empty, statusCode stays -1 and
					// fileDir stays null.
					if(cursor.moveToFirst()){//只取第一条
						int statusIndex = cursor.getColumnIndexOrThrow("status");
						statusCode = cursor.getInt(statusIndex);
						int fileDirIndex = cursor.getColumnIndexOrThrow("_data");
						fileDir = cursor.getString(fileDirIndex);
					}

					// The cursor is closed before the record lookup and updates, so it is not held
					// while the provider is written.
					cursor.close();
					PackageInfo info = PackageInfo.getPackageInfoByDownload(resolver, uri);
					// A download with no matching PackageInfo record is ignored.
					if(null != info){//数据库有本条记录
						if(Downloads.isStatusSuccess(statusCode) && StringUtil.isNotEmpty(fileDir)){
							// 发出下载提示.
							if (SettingManager.getInstance(context.getApplicationContext()).isDownloadCompletePlaySound()){
						        ((SohuApplication)context.getApplicationContext()).playDownloadCompleteSound();
							}

							//切换到下载完成状态
							PackageState state = info.toNextState();
							// A null from toNextState counts as no regular transition. A record
							// still in a paused downloading state then moves straight to its
							// matching waiting state.
							if(null == state){
								if(info.getState() == PackageState.INSTALL_DOWNLOADING_PAUSED){
									info.setState(PackageState.INSTALL_WAIT);
								}else if(info.getState() == PackageState.UPDATE_DOWNLOADING_PAUSED){
									info.setState(PackageState.UPDATE_WAIT);
								}

							}

							// Committed before the install prompt and the completion broadcasts
							// are queued, so their handlers see the new state in the provider.
							info.commitChange(resolver);
							int messageDelay = MESSAGE_NO_DELAY_TIME;
							//下载成功后弹出安装提示
							if (SettingManager.getInstance(context.getApplicationContext()).isDownloadCompleteStartInstall()) {
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("fileDir", fileDir);
								// The record travels in obj and the row's path travels in the
								// bundle. installPackage falls back to the record's own file only
								// when this path is empty.
								message.obj = info;
								message.setData(bundle);
								message.what = MESSAGE_INSTALL;
								mHandler.sendMessage(message);
								messageDelay = MESSAGE_NO_DELAY_TIME;
							}

							Bundle bundle = new Bundle();
							// ContentUris.parseId takes the trailing number of the download URI,
							// so a URI ending in /42 sends download_id 42.
							bundle.putLong("download_id",ContentUris.parseId(uri));
							bundle.putString("extra_package_name", info.getPackageName());
							Message message = new Message();
							message.setData(bundle);
							message.what = MESSAGE_BROADCAST_INSTALL;
							mHandler.sendMessageDelayed(message, messageDelay);

							// CACHE_DOWNLOAD_LOG is registered with this receiver as listener, so
							// if this report fails, onCacheFailed saves it locally.
							logDownload(context, 
									info.getOneTabId(), info.getOneTabName(), info.getTwoTabId(), info.getTwoTabName(), 
									info.getMenuId(), info.getMenuName(), info.getPackageName(), info.getString("app_name"), 
									info.getString("app_ver_name"), info.getInt("app_ver_code"), 
									info.getString("app_cur_ver_name"), info.getInt("app_cur_ver_code"), 
									info.getLong("pakage_size"), info.getInt("query_channel"),
									info.getLong("download_start_time"), info.getLong("download_end_time"));
						}else{
							// On failure the record moves to its failed state and is committed,
							// and only DOWNLOAD_FINISH is sent, never DOWNLOAD_SUCCESS.
							info.toFailedState();
							info.commitChange(resolver);
							Intent listIntent = new Intent("sohu.intent.action.DOWNLOAD_FINISH");
							// setPackage limits delivery to receivers in Constants.PACKAGE_NAME.
							listIntent.setPackage(Constants.PACKAGE_NAME);
							listIntent.putExtra("extra_package_name", info.getPackageName());
							context.sendBroadcast(listIntent);
						}
						GlobalUtil.logD("download total time of " + info.getDownloadEndTime() + " ms.");
					}
				}
			}
		}else if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			// For package: URIs the scheme-specific part is the package name, so
			// package:com.example.app yields com.example.app.
			String packageName = intent.getData().getEncodedSchemeSpecificPart();
			// The record is matched on the version now installed, so a record for a different
			// version of the same package is not found here.
			int versionCode = GlobalUtil.getVersionCode(context, packageName);
			PackageInfo info = PackageInfo.getPackageInfo(context.getContentResolver(),
					packageName, versionCode);
			if(null != info){
				//包信息有对应的数据库记录
				handleInstallResult(context, SohuReceiver.INSTALL_SUCCESS, info);
				if(SettingManager.getInstance(context.getApplicationContext()).isInstallCompleteDeleteApk()){
					File currentFile = info.getDownloadedFile(context.getContentResolver());
					// If the record's downloaded file still exists, the record's deletePackageInfo
					// is called. Otherwise the apk remembered from the VIEW intent is deleted.
					if((currentFile != null) && (currentFile.exists())) {
						info.deletePackageInfo(context.getContentResolver());
					} else {
						// mFileMap lives only in memory, so this finds a path only if the VIEW
						// broadcast for this package reached this process.
						Uri mFilePath = mFileMap.get(packageName);
						if(mFilePath != null){
							deleteArchiveOfPackage(context, packageName, mFilePath);
							mFileMap.remove(packageName);
						}
					}
					//向下载管理发送删除APK包的消息
					Intent deleteIntent = new Intent("sohu.intent.action.ACTION_DELETE");
					deleteIntent.putExtra("refresh_flag", true);
					context.sendBroadcast(deleteIntent);
				}
			}else{
				//包信息没有对应的数据库记录，例如通过第三方应用商店或者文件管理器添加
				if(SettingManager.getInstance(context.getApplicationContext()).isInstallCompleteDeleteApk()){
					Uri mFilePath = mFileMap.get(packageName);
					if(mFilePath != null){
						deleteArchiveOfPackage(context, packageName, mFilePath);
						mFileMap.remove(packageName);
					}
					//向下载管理发送删除APK包的消息
					Intent deleteIntent = new Intent("sohu.intent.action.ACTION_DELETE");
					deleteIntent.putExtra("refresh_flag", true);
					context.sendBroadcast(deleteIntent);
				}
			}

			// Install-state listeners are notified whether or not a record exists.
			SohuApplication app = (SohuApplication) context.getApplicationContext();
			if (null != app) {
				app.onAppInstallStateChange(true, packageName);
			}

			// Install reports go out only for packages that have a record.
			if (null != info) {
				logInstall(context, 
						info.getOneTabId(), info.getOneTabName(), info.getTwoTabId(), info.getTwoTabName(), 
						info.getMenuId(), info.getMenuName(), packageName, 
						info.getString("app_name"), info.getString("app_ver_name"), 
						info.getInt("app_ver_code"), info.getString("app_cur_ver_name"), 
						info.getInt("app_cur_ver_code"));
			}

		}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
			String packageName = intent.getData().getEncodedSchemeSpecificPart();

			SohuApplication app = (SohuApplication) context.getApplicationContext();
			if (null != app) {
				app.onAppInstallStateChange(false, packageName);
			}

			//update the information in provider
			PackageInfo info = PackageInfo.getPackageInfo(context.getContentResolver(), 
					packageName, mVersionCode);
			// Without a delete broadcast for this package first, the version code is -1 or
			// another package's, so the record is looked up by the package name alone.
			if(null == info){
				info = PackageInfo.getPackageInfo(context.getContentResolver(), packageName);
			}
			// Nothing is updated when neither lookup finds a record.
			if(null == info){
				return;
			}

			ContentResolver resolver = context.getContentResolver();
			PackageState state = info.getState();
			// A removal during a download turns an update download into an install download,
			// because the earlier version is no longer installed. An install download keeps its
			// state.
			if(state != null && PackageInfo.isStatusDownloading(state)){
				if(state == PackageState.UPDATE_DOWNLOADING){
					info.setState(PackageState.INSTALL_DOWNLOADING);
				}
			}else{
				// When not downloading, a file that still exists puts the record back into a
				// waiting state: UPDATED becomes UPDATE_WAIT and any other state becomes
				// INSTALL_WAIT. Without the file, the record is marked UNKNOW and deleted.
				File file = info.getDownloadedFile(resolver);
				if(file != null && file.exists()){
					PackageState nextState = info.getState();
					if(nextState != null && nextState == PackageState.UPDATED){
						info.setState(PackageState.UPDATE_WAIT);
					}else{
						info.setState(PackageState.INSTALL_WAIT);
					}
				}else{
					info.setState(PackageState.UNKNOW);
					info.deletePackageInfo(mContext.getContentResolver());
				}
			}
			info.commitChange(resolver);
		}else if(action.equals("sohu.intent.action.SYNC_INSTALL")){
			// Opens the installer for the record at the intent's URI. No path is passed, so the
			// record's own downloaded file is used.
			Uri uri = intent.getData();
			PackageInfo info = PackageInfo.getPackageInfo(context.getContentResolver(), uri);
			if(null != info){
				installPackage(context, info, null);
			}
		}else if(action.equals("sohu.intent.action.NOTIFICATION")) {
			// 不做处理
		}else if(action.equals("sohu.intent.action.LAUNCH")) {
			Intent i = new Intent(context, WelcomeActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
			// context, which is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else if(action.equals(Intent.ACTION_DELETE)) {
			// Stores the version being uninstalled so the PACKAGE_REMOVED that follows can find
			// the exact record. The value is -1 when the extra is missing.
			mVersionCode = intent.getIntExtra("extra_version_code", -1);
			Log.v("sohu_test: call onReceive in SohuReceiver.java Intent.ACTION_DELETE",
					"mVersionCode=" + mVersionCode);
		}

	}

	/**
	 * 删除已安装应用对应的apk文件, 仅当该文件是此包名的安装包时才删除.
	 * @param context
	 * @param packageName 包名
	 * @param fileUri apk文件路径
	 */
	private static void deleteArchiveOfPackage(Context context, String packageName, Uri fileUri){
		String path = fileUri.getPath();
		// Uri.getPath is null for URIs without a path part, and nothing is deleted then.
		if(path == null){
			return;
		}
		// getPackageArchiveInfo parses the apk at the path. It returns null for a missing or
		// unparsable file, so such files are left alone.
		android.content.pm.PackageInfo archive =
				context.getPackageManager().getPackageArchiveInfo(path, 0);
		if(archive != null && packageName.equals(archive.packageName)){
			new File(path).delete();
		}
	}

	/**
	 * 向手机安装程序发送安装请求, 如果传入的fileDir为空, 则使用默认路径.
	 * @param context
	 * @param info 包信息
	 * @param fileDir 安装包路径
	 */
	private void installPackage(Context context, PackageInfo info, String fileDir){
		File file = null;
		if (TextUtils.isEmpty(fileDir)) {
			file = info.getDownloadedFile(context.getContentResolver());
		} else {
			file = new File(fileDir);
		}
		// A missing or null file is reported as INSTALL_ERROR_FILE_NOT_EXIST. That removes the
		// download row and the package record and shows a toast.
		if((file != null) && (file.exists())){
			GlobalUtil.startApkInstallActivity(context, info.getPackageName(),
					info.getVerCode(), Uri.fromFile(file));
		}else{
			handleInstallResult(context, SohuReceiver.INSTALL_ERROR_FILE_NOT_EXIST, info);
		}
	}

	/**
	 * 处理安装完成后的操作.
	 * @param context
	 * @param result 安装结果
	 * @param info 应用信息
	 */
	private void handleInstallResult(Context context, int result, PackageInfo info){
		ContentResolver resolver = context.getContentResolver();
		if(result == SohuReceiver.INSTALL_ERROR_FILE_INVALID
				|| result == SohuReceiver.INSTALL_ERROR_FILE_NOT_EXIST){
			//删除数据库中的数据
			Uri uri = info.getDownloadUri();
			if(null != uri){
				resolver.delete(uri, null, null);
			}

			PackageInfo.deletePackageInfo(resolver,info.getPackageName(), info.getVerCode());

			//提示用户安装文件非法或不存在
			if(result == SohuReceiver.INSTALL_ERROR_FILE_INVALID){
				String tip = context.getString(R.string.toast_apk_invalid);
				GlobalUtil.newtoast(context, tip, null, Toast.LENGTH_SHORT);
            } else {
            	String tip = context.getString(R.string.toast_apk_not_exist);
                GlobalUtil.newtoast(context, tip, null, Toast.LENGTH_SHORT);
            }
        } else if (result == SohuReceiver.INSTALL_SUCCESS) {
        	// On success the record advances to its next state and is committed.
        	info.toNextState();
        	info.commitChange(resolver);
        }
    }
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the receiver. Messages are
	 * handled after onReceive returns, which is why they use the mContext field.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_INSTALL:{
					PackageInfo info = (PackageInfo)msg.obj;
					String fileDir = msg.getData().getString("fileDir");
					// Uses the path from the download row, so the installer opens the exact file
					// that completed.
					installPackage(mContext, info, fileDir);
				}
				break;
			// Sends DOWNLOAD_SUCCESS and then DOWNLOAD_FINISH, both limited to
			// Constants.PACKAGE_NAME; the failure path sends only DOWNLOAD_FINISH.
			case MESSAGE_BROADCAST_INSTALL:{
					Bundle bundle = msg.getData();
					long donwloadId = bundle.getLong("download_id");
					String packageName = bundle.getString("extra_package_name");
					Intent installIntent = new Intent("sohu.intent.action.DOWNLOAD_SUCCESS");
					installIntent.setPackage(Constants.PACKAGE_NAME);
					installIntent.putExtra("download_id", donwloadId);
					installIntent.putExtra("extra_package_name", packageName);
					mContext.sendBroadcast(installIntent);
					Intent listIntent = new Intent("sohu.intent.action.DOWNLOAD_FINISH");
					listIntent.setPackage(Constants.PACKAGE_NAME);
					listIntent.putExtra("extra_package_name", packageName);
					mContext.sendBroadcast(listIntent);
				}
				break;

			default:
				break;
			}
		}
	};
	
	private void logInstall(Context context, 
			String one_tabid, String one_tab_name, String two_tabid, String two_tab_name, 
			String menu_id, String menu_name, String app_pkg_name, String app_name, String app_ver_name, int app_ver_code, 
			String current_app_ver_name, int current_app_ver_code) {

		// Registered with notify id 0 and a null listener, so no callback in this receiver handles
		// the install report's result.
		CacheManager.getInstance(context.getApplicationContext()).register(0,
				RequestInfoFactory.getAppInstallLogRequest(context, 
						one_tabid, one_tab_name, two_tabid, two_tab_name, 
						menu_id, menu_name, app_pkg_name, app_name, app_ver_name, 
						app_ver_code, current_app_ver_name, current_app_ver_code), null);
	}
	
	private void logDownload(Context context, 
			String one_tabid, String one_tab_name, String two_tabid, String two_tab_name, 
			String menu_id, String menu_name, String app_pkg_name, String app_name, String app_ver_name, int app_ver_code, 
			String current_app_ver_name, int current_app_ver_code, long size, int download_channel, 
			long starttime, long endtime) {

		CacheManager.getInstance(context.getApplicationContext()).register(CACHE_DOWNLOAD_LOG,
				RequestInfoFactory.getDownloadLogRequest(context, 
						one_tabid, one_tab_name, two_tabid, two_tab_name, 
						menu_id, menu_name, app_pkg_name, app_name, app_ver_name, 
						app_ver_code, current_app_ver_name, current_app_ver_code, 
						size, download_channel, 
						starttime, endtime), this);
	}

	/**
	 * Notify ids passed to CacheManager.register and compared in onCacheFailed.
	 */
	private final int CACHE_DOWNLOAD_LOG = 1000;
	private final int CACHE_INSTALL_LOG = 1001;
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo request, Object response) {
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo request, CacheException error) {
		// Only failed download reports are saved. The request's post body is parsed back into the
		// fields logDownload sent, and these are written with DownloadLog.createNew.
		if (notifyID == CACHE_DOWNLOAD_LOG) {
			// Most defaults survive only in three cases: starttime and endtime when downtime is
			// empty, and the two current_ fields when absent. Any other missing key throws
			// JSONException and nothing is saved.
			String one_tabid = "";
			String one_tab_name = "";
			String two_tabid = "";
			String two_tab_name = "";
			String menuId = "";
			String menuName = "";
			String app_pkg_name = "";
			String app_name = "";
			String app_ver_name = "";
			int app_ver_code = -1;
			String current_app_ver_name = "";
			int current_app_ver_code = -1;
			long size = -1;
			int download_channel = -1;
			long starttime = -1;
			long endtime = -1;
			ContentResolver resolver = mContext.getContentResolver();
			JSONObject json = request.getPostValues();
			try {
				one_tabid = json.getString("one_tabid");
				one_tab_name = json.getString("one_tab_name");
				two_tabid = json.getString("two_tabid");
				two_tab_name = json.getString("two_tab_name");
				menuId = json.getString("menu_id");
				menuName = json.getString("menu_name");
				JSONObject json_download = json.getJSONObject("download");
				app_pkg_name = json_download.getString("app_pkg_name");
				app_ver_code = NumberUtil.toInt(json_download.getString("app_ver_code"), -1);
				app_name = json_download.getString("app_name");
				app_ver_name = json_download.getString("app_ver_name");
				// The inner tries let a missing current_app_ver_name or current_app_ver_code keep
				// its empty or -1 default without abandoning the save.
				try {
					current_app_ver_name = json_download.getString("current_app_ver_name");
				} catch (JSONException e) {
					current_app_ver_name = "";
				}
				try {
					current_app_ver_code = NumberUtil.toInt(json_download.getString("current_app_ver_code"), -1);
				} catch (JSONException e) {
					current_app_ver_code = -1;
				}
				size = json_download.getLong("size");
				download_channel = json_download.getInt("download_channel");
				JSONArray jarray = json_download.getJSONArray("downtime");
				// Each element overwrites the pair, so only the last one counts: with two entries,
				// 1 to 2 and then 3 to 4, the record gets 3 and 4.
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject dtjson = jarray.getJSONObject(i);
					starttime = NumberUtil.toInt(dtjson.getString("starttime"), -1);
					endtime = NumberUtil.toInt(dtjson.getString("endtime"), -1);
				}
				DownloadLog.createNew(resolver, one_tabid, one_tab_name, two_tabid, two_tab_name, menuId, menuName, 
						app_pkg_name, app_name, app_ver_name, app_ver_code, current_app_ver_name, current_app_ver_code, size, 
						download_channel, starttime, endtime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
