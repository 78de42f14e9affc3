/*
 * Builds RequestInfo objects that describe POST calls to the store's server scripts. Each public
 * factory fills a fresh JSONObject body, either from its arguments or, for update checks, from
 * what PackageManager reports about installed apps. It then pairs that body with a URL from
 * getURL. JSON errors are logged through GlobalUtil and swallowed, so a RequestInfo is still
 * returned when the body is only partly filled. getTabIdByRequestInfo works the other way, reading
 * the two_tabid value back out of an already built request body.
 */
package com.sohu.store.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.cache.CacheConstants;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResMethod;
import com.sohu.store.cache.ResType;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestInfoFactory {

	/**
	 * Keys of the JSON request bodies. One key keeps one name across every endpoint that sends it,
	 * so a server script sees one_tabid or start spelled the same way whichever factory built the
	 * request.
	 */
	public static final String TAG_ONE_TABID = "one_tabid";
	public static final String TAG_ONE_TAB_NAME = "one_tab_name";
	/**
	 * getTabIdByRequestInfo reads this key with its own "two_tabid" literal rather than this
	 * constant, so changing the value here would make that lookup miss and return -1.
	 */
	public static final String TAG_TWO_TABID = "two_tabid";
	public static final String TAG_TWO_TAB_NAME = "two_tab_name";
	public static final String TAG_MENU_ID = "menu_id";
	public static final String TAG_MENU_NAME = "menu_name";
	public static final String TAG_START = "start";
	public static final String TAG_NEXT_NUM = "next_num";
	public static final String TAG_TOPIC_TYPE = "topic_type";
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_KEYWORD = "keyword";
	public static final String TAG_SEARCH_TYPE = "search_type";
	
	/**
	 * App-identifying keys. They appear flat in the app detail and comment bodies, and nested
	 * inside the install and download objects and the appinfo array entries.
	 */
	public static final String TAG_APPID = "appid";
    public static final String TAG_APP_PKG_NAME = "app_pkg_name";
    public static final String TAG_APP_NAME = "app_name";
    public static final String TAG_QUERY_CHANNEL = "query_channel";
    public static final String TAG_APP_VER_CODE = "app_ver_code";
    public static final String TAG_APP_VER_NAME = "app_ver_name";
    public static final String TAG_CONTENT = "content";
    public static final String TAG_CONTACT = "contact";
    
    /**
     * The install log sends these keys inside a nested object under "install", pairing the offered
     * version with the current_* installed version.
     */
    public static final String TAG_INSTALL = "install";
    public static final String TAG_CURRENT_APP_VER_CODE = "current_app_ver_code";
    public static final String TAG_CURRENT_APP_VER_NAME = "current_app_ver_name";
	
    /**
     * The download log nests these keys under "download". The "downtime" key holds an array of
     * objects, each with a starttime and an endtime.
     */
    public static final String TAG_DOWNLOAD = "download";
    public static final String TAG_DOWNLOAD_CHANNEL = "download_channel";
    public static final String TAG_SIZE = "size";
    public static final String TAG_DOWN_TIME = "downtime";
    public static final String TAG_STARTTIME = "starttime";
    public static final String TAG_ENDTIME = "endtime";
    
    public static final String TAG_STAR = "star";
    public static final String TAG_DATETIME = "datetime";
    public static final String TAG_COMMENT_ID = "comment_id";
    
    /**
     * TAG_APPINFO names the array of app entries sent by the package-list request and by all three
     * update checks.
     */
    public static final String TAG_LONGTIME = "longtime";
    public static final String TAG_APPINFO = "appinfo";
	
	/**
	 * Builds the paged app list request for a tab, sub-tab and menu. The start and next_num
	 * arguments are sent unchanged, so the caller computes the paging offsets.
	 */
	public static RequestInfo getAppListRequest(
			Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            int menu_id,
            String menu_name,
            int start,
            int next_num) {
		
		// Keys are put in a fixed order. If one put throws, the keys after it are skipped, but the
		// request is still returned with the keys set so far. With org.json, putting a null String
		// removes the key, so a null tab or menu name is simply absent from the body.
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_MENU_ID, menu_id);
			postValues.put(TAG_MENU_NAME, menu_name);
			postValues.put(TAG_START, start);
			postValues.put(TAG_NEXT_NUM, next_num);
			
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		// Every factory method passes the same auth level, expiry and null to RequestInfo and
		// differs only in the endpoint and the body.
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "tab_list.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Sends a list of package names so the server can describe those apps. For {"a.b", "c.d"} the
	 * body becomes {"appinfo":[{"name":"","pkg_name":"a.b"},{"name":"","pkg_name":"c.d"}]}.
	 */
	public static RequestInfo getAppListRequest(Context context, String[] packages) {
		
		JSONObject postValues = new JSONObject();

		// A null array leaves the body as an empty object with no appinfo key. An empty array
		// still sends "appinfo": [].
		if (null != packages) {
			JSONArray objs = new JSONArray();
			for (String pkg: packages) {
				try {
					JSONObject info = new JSONObject();
					// The name field is always the empty string here; only pkg_name carries caller
					// data.
					info.put("name", "");
					info.put("pkg_name", pkg);
					objs.put(info);
				} catch (Exception e) {
					GlobalUtil.logE(e.getLocalizedMessage(), e);
				}
			}
			
			try {
				postValues.put(TAG_APPINFO, objs);
			} catch (JSONException e) {
				GlobalUtil.logE(e.getLocalizedMessage(), e);
			}
		}

		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "getmglist.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Topic list request for a tab and sub-tab. It sends no paging fields, unlike the topic detail
	 * request.
	 */
	public static RequestInfo getSpecAppListRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "topic_list.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Topic detail request with paging. Here topic_type and id are Strings; getTopicInfoRequest
	 * posts to the same script with int values and no paging.
	 */
	public static RequestInfo getSpecDetailRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            String topic_type,
            String id,
            String name,
            int start,
            int next_num) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_TOPIC_TYPE, topic_type);
			postValues.put(TAG_ID, id);
			postValues.put(TAG_NAME, name);
			postValues.put(TAG_START, start);
			postValues.put(TAG_NEXT_NUM, next_num);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "topic_detail.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Hot search words are requested per top-level tab only, so no sub-tab fields are sent.
	 */
	public static RequestInfo getSearchHotWordRequest(Context context,
            int one_tabid,
            String one_tab_name) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "hotkey_list.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Search request. The keyword is sent as given, and a null keyword drops the key from the
	 * body.
	 */
	public static RequestInfo getSearchAppList(Context context,
            int one_tabid,
            String one_tab_name,
            String keyword,
            int search_type,
            int start,
            int next_num) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_KEYWORD, keyword);
			postValues.put(TAG_SEARCH_TYPE, search_type);
			postValues.put(TAG_START, start);
			postValues.put(TAG_NEXT_NUM, next_num);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "search.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * No fields are put into the registration body; this request is defined only by its endpoint.
	 */
	public static RequestInfo getRegistDevIdRequest(Context context) {
		
		JSONObject postValues = new JSONObject();
 		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "reg.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Collects every installed non-system app, except Constants.PACKAGE_NAME, and posts them in
	 * one batch to the update-check script.
	 */
	public static RequestInfo getUpdateRequest(Context context) {
		JSONObject postValues = new JSONObject();
		PackageManager pm = context.getPackageManager();
		// Flags 0 asks PackageManager for the basic ApplicationInfo of each installed package.
		// Entries keep the order of the returned list.
		List<ApplicationInfo> appInfo = pm.getInstalledApplications(0);
		if (appInfo != null) {
			JSONArray objs = new JSONArray();
			for (ApplicationInfo info : appInfo) {
				// Apps for which ApkUtil.isSystemApp returns true are left out, and so is the
				// package named by Constants.PACKAGE_NAME.
				if (!ApkUtil.isSystemApp(info) && 
					!StringUtil.equals(info.packageName, Constants.PACKAGE_NAME)) {
					try {
						// The version is looked up per package. If a package vanishes between
						// listing and lookup, NameNotFoundException is logged and that app is left
						// out, so the array can be shorter than the filtered list.
						PackageInfo pInfo = pm.getPackageInfo(info.packageName, 0);
						JSONObject pValue = new JSONObject();
						pValue.put(TAG_APP_NAME, info.loadLabel(pm).toString());
						pValue.put(TAG_APP_PKG_NAME, info.packageName);
						pValue.put(TAG_APP_VER_CODE, pInfo.versionCode);
						pValue.put(TAG_APP_VER_NAME, pInfo.versionName);
						objs.put(pValue);
					} catch (PackageManager.NameNotFoundException e) {
						GlobalUtil.logE(e.getLocalizedMessage(), e);
					} catch (Exception e) {
						GlobalUtil.logE(e.getLocalizedMessage(), e);
					}
				}
			}
			// appinfo is set even when no app passed the filter, giving "appinfo": []. It is
			// missing only when the installed list itself was null.
			try {
				postValues.put(TAG_APPINFO, objs);
			} catch (JSONException e) {
				GlobalUtil.logE(e.getLocalizedMessage(), e);
			}
		}
 		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "checkup.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Update check for one package, sent in the same appinfo array shape as the batch check, with
	 * exactly one entry.
	 */
	public static RequestInfo getUpdateRequest(Context context, String packageName) {
		JSONObject postValues = new JSONObject();
		PackageManager pm = context.getPackageManager();

		try {
			JSONObject objs = new JSONObject();
			// If the package is not installed, getApplicationInfo throws before anything is added
			// to objs. The body then stays {} and is still posted to checkup.php.
			objs.put(TAG_APP_NAME, pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString());
			objs.put(TAG_APP_PKG_NAME, packageName);
			objs.put(TAG_APP_VER_CODE, GlobalUtil.getVersionCode(context, packageName));
			objs.put(TAG_APP_VER_NAME, GlobalUtil.getVersionName(context, packageName));
			postValues.put(TAG_APPINFO, new JSONArray().put(objs));
		} catch (PackageManager.NameNotFoundException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}

		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "checkup.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Same single-entry body as the one-package update check, fixed to Constants.PACKAGE_NAME and
	 * posted to checkupSelf.php instead.
	 */
	public static RequestInfo getUpdateRequestSelf(Context context) {
		String packageName = Constants.PACKAGE_NAME;
		JSONObject postValues = new JSONObject();
		PackageManager pm = context.getPackageManager();

		try {
			JSONObject objs = new JSONObject();
			objs.put(TAG_APP_NAME, pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString());
			objs.put(TAG_APP_PKG_NAME, packageName);
			objs.put(TAG_APP_VER_CODE, GlobalUtil.getVersionCode(context, packageName));
			objs.put(TAG_APP_VER_NAME, GlobalUtil.getVersionName(context, packageName));
			postValues.put(TAG_APPINFO, new JSONArray().put(objs));
		} catch (PackageManager.NameNotFoundException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}

		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "checkupSelf.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * App detail request. It carries the navigation context (tab, sub-tab, menu) alongside the
	 * app's id, package, name, query_channel and version, all as flat keys.
	 */
	public static RequestInfo getAppDetailRequest(Context context,
            int one_tabid, String one_tab_name, int two_tabid, String two_tab_name, int menu_id, String menu_name,
            String appId, String app_pkg_name, String app_name, int query_channel, int app_ver_code, String app_ver_name) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_MENU_ID, menu_id);
			postValues.put(TAG_MENU_NAME, menu_name);
			postValues.put(TAG_APPID, appId);
			postValues.put(TAG_APP_PKG_NAME, app_pkg_name);
			postValues.put(TAG_APP_NAME, app_name);
			postValues.put(TAG_QUERY_CHANNEL, query_channel);
			postValues.put(TAG_APP_VER_CODE, app_ver_code);
			postValues.put(TAG_APP_VER_NAME, app_ver_name);
			
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "app_detail.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	public static RequestInfo getFeedbackRequest(Context context,
            int oneTabId,
            String oneTabName,
            String content,
            String contact) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, oneTabId);
			postValues.put(TAG_ONE_TAB_NAME, oneTabName);
			postValues.put(TAG_CONTENT, content);
			postValues.put(TAG_CONTACT, contact);
			
		} catch (Exception e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "feedback.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Install log. The navigation ids are Strings here, while most other factories take ints. The
	 * app fields go into a nested "install" object, so the same script can tell this apart from
	 * the download log.
	 */
	public static RequestInfo getAppInstallLogRequest(Context context,
			String one_tabid,
			String one_tab_name,
			String two_tabid,
			String two_tab_name,
			String menuId,
			String menuName,
			String app_pkg_name,
			String app_name,
			String app_ver_name,
			int app_ver_code,
			String current_app_ver_name,
			int current_app_ver_code) {

		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_MENU_ID, menuId);
			postValues.put(TAG_MENU_NAME, menuName);
			JSONObject installJSON = new JSONObject();
			installJSON.put(TAG_APP_PKG_NAME, app_pkg_name);
			installJSON.put(TAG_APP_NAME, app_name);
			installJSON.put(TAG_APP_VER_NAME, app_ver_name);
			installJSON.put(TAG_APP_VER_CODE, app_ver_code);
			installJSON.put(TAG_CURRENT_APP_VER_NAME, current_app_ver_name);
			installJSON.put(TAG_CURRENT_APP_VER_CODE, current_app_ver_code);
			// The nested object is attached only after all of its fields are set. An exception
			// part-way through leaves the body without any "install" key.
			postValues.put(TAG_INSTALL, installJSON);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}

		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "upload_downinstall.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Download log, posted to the same script as the install log but under a "download" key. It
	 * adds size, channel and one download time span.
	 */
	public static RequestInfo getDownloadLogRequest(Context context,
			String one_tabid,
			String one_tab_name,
			String two_tabid,
			String two_tab_name,
			String menuId,
			String menuName,
			String app_pkg_name,
			String app_name,
			String app_ver_name,
			int app_ver_code,
			String current_app_ver_name,
			int current_app_ver_code,
			long size,
			int download_channel,
			long starttime, 
		    long endtime) {

		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_MENU_ID, menuId);
			postValues.put(TAG_MENU_NAME, menuName);
			JSONObject downJSON = new JSONObject();
			downJSON.put(TAG_APP_PKG_NAME, app_pkg_name);
			downJSON.put(TAG_APP_NAME, app_name);
			downJSON.put(TAG_APP_VER_NAME, app_ver_name);
			downJSON.put(TAG_APP_VER_CODE, app_ver_code);
			downJSON.put(TAG_CURRENT_APP_VER_NAME, current_app_ver_name);
			downJSON.put(TAG_CURRENT_APP_VER_CODE, current_app_ver_code);
			downJSON.put(TAG_SIZE, size);
			downJSON.put(TAG_DOWNLOAD_CHANNEL, download_channel);
			JSONArray jarray = new JSONArray();
			// The loop runs only for i = 0, so the downtime array always holds exactly one
			// start/end object.
			for (int i = 0; i < 1; i ++) {
				JSONObject dtjson = new JSONObject();
				// Long division truncates toward zero, so for example starttime 12345 becomes 12
				// and 999 becomes 0.
				dtjson.put(TAG_STARTTIME, starttime/1000);
				dtjson.put(TAG_ENDTIME, endtime/1000);
				jarray.put(i,dtjson);
			}
			downJSON.put(TAG_DOWN_TIME, jarray);
			postValues.put(TAG_DOWNLOAD, downJSON);
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}

		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "upload_downinstall.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Comment submission with a star rating and text. The datetime is divided by 1000 before
	 * sending, so 12345 becomes 12.
	 */
	public static RequestInfo getCommentSendRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            String app_name,
            String app_pkg_name,
            int app_ver_code,
            String app_ver_name,
            int star,
            String content,
            long datetime) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_APP_NAME, app_name);
			postValues.put(TAG_APP_PKG_NAME, app_pkg_name);
			postValues.put(TAG_APP_VER_CODE, app_ver_code);
			postValues.put(TAG_APP_VER_NAME, app_ver_name);
			postValues.put(TAG_STAR, star);
			postValues.put(TAG_CONTENT, content);
			postValues.put(TAG_DATETIME, datetime/1000);
			
		} catch (Exception e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "comment.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Comment list request for one app version, paged by start and next_num like the other list
	 * requests.
	 */
	public static RequestInfo getCommentInfoRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            String app_name,
            String app_pkg_name,
            int app_ver_code,
            String app_ver_name,
            int start,
            int next_num) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_APP_NAME, app_name);
			postValues.put(TAG_APP_PKG_NAME, app_pkg_name);
			postValues.put(TAG_APP_VER_CODE, app_ver_code);
			postValues.put(TAG_APP_VER_NAME, app_ver_name);
			postValues.put(TAG_START, start);
			postValues.put(TAG_NEXT_NUM, next_num);
			
		} catch (Exception e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "comment_list.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Applaud request. It identifies the comment only by its int comment_id plus the tab context.
	 */
	public static RequestInfo getCommentApplaudRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            int comment_id) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_COMMENT_ID, comment_id);
			
		} catch (Exception e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "update_comment.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Reports one store session span under "longtime". It uses the same single-element array and
	 * divide-by-1000 step as the download log's downtime.
	 */
	public static RequestInfo getStoreStartInfoRequest(Context context,
			long starttime,
			long endtime) {
		
		JSONObject postValues = new JSONObject();
		try {
			JSONArray jarray = new JSONArray();
			for (int i = 0; i < 1; i ++) {
				JSONObject dtjson = new JSONObject();
				dtjson.put(TAG_STARTTIME, starttime/1000);
				dtjson.put(TAG_ENDTIME, endtime/1000);
				jarray.put(i,dtjson);
			}
			postValues.put(TAG_LONGTIME, jarray);
			
		} catch (JSONException e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "storestart.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Posts to the same topic_detail.php as getSpecDetailRequest, but sends topic_type and id as
	 * ints and no start or next_num.
	 */
	public static RequestInfo getTopicInfoRequest(Context context,
            int one_tabid,
            String one_tab_name,
            int two_tabid,
            String two_tab_name,
            int topic_type,
            int id,
            String name) {
		
		JSONObject postValues = new JSONObject();
		try {
			postValues.put(TAG_ONE_TABID, one_tabid);
			postValues.put(TAG_ONE_TAB_NAME, one_tab_name);
			postValues.put(TAG_TWO_TABID, two_tabid);
			postValues.put(TAG_TWO_TAB_NAME, two_tab_name);
			postValues.put(TAG_TOPIC_TYPE, topic_type);
			postValues.put(TAG_ID, id);
			postValues.put(TAG_NAME, name);
			
		} catch (Exception e) {
			GlobalUtil.logE(e.getLocalizedMessage(), e);
		}
		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "topic_detail.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * No fields are put into the body of the related-info request.
	 */
	public static RequestInfo getRelationAppRequest(Context context) {
		
		JSONObject postValues = new JSONObject();
 		
		return new RequestInfo(ResType.api, ResMethod.post, getURL(context, "relate_info.php"), CacheConstants.AUTHLEVEL_CLIENT, RequestInfo.NO_EXPIRES, null, postValues);
	}
	
	/**
	 * Passes the application context, so the Context used for getPackageManager and the URL string
	 * is the application's own one, not, for example, an Activity.
	 */
	public static RequestInfo getClientCheckUpdateRequest(Context context) {
		return getUpdateRequestSelf(context.getApplicationContext());
    }
	
	/**
	 * Turns a start offset into a 1-based page count, rounding a partial page up by one. For
	 * example, startIndex 20 with pageSize 10 gives 20/10 + 1 = 3, and startIndex 25 gives 3 + 1 =
	 * 4.
	 */
	private static int getPageNum(int startIndex, int pageSize) {
		int pageNum = startIndex / pageSize + 1;
		
		// Only a positive remainder bumps the count. A pageSize of 0 makes the division above
		// throw ArithmeticException.
		if (startIndex % pageSize > 0) {
			pageNum += 1;
		}
		
		return pageNum;
	}
	
	/**
	 * Reads the sub-tab id back from a built request body, and returns -1 when there is no body,
	 * no two_tabid key, or a value that does not parse as an int.
	 */
	public static int getTabIdByRequestInfo(RequestInfo reqInfo) {
		int tabid = -1;
		try {
			JSONObject jObject = reqInfo.mPostValues;
			if (jObject != null) {
				// org.json's getString turns a stored int into its text, so bodies built with int
				// ids (e.g. 7 → "7") and those built with String ids both parse here.
				String jo = jObject.getString("two_tabid");
				tabid = Integer.valueOf(jo);
			}
		} catch (Exception e) {
			GlobalUtil.logV("getTabIdByRequestInfo json error:"+reqInfo.mPostValues);
			GlobalUtil.logE(e.getMessage(), e);
		}
		
		return tabid;
	}
	
	/**
	 * The endpoint is the string resource followed directly by the script name. No separator is
	 * inserted, so "tab_list.php" is appended exactly as given.
	 */
	public static String getURL(Context context, String php_name) {
		return context.getString(R.string.sohu_store_service_string)+php_name;
	}
}
