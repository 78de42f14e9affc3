/*
 * Turns JSON response strings into app, category, comment, topic, search and update model objects.
 * Each public static method parses its input, reads one named array or object, and builds the
 * models field by field. Installed version data for each app comes from GlobalUtil through the
 * passed Context. Any exception is caught, logged with the raw input, and answered with whatever
 * was collected so far: a partial or empty list, zero, or null. getSearchAppList and
 * getRecommendAppInfo reuse getAppList and getAppDetail, so changes to those two affect them as
 * well.
 */
package com.sohu.store.api;

import android.content.Context;

import com.sohu.store.model.App;
import com.sohu.store.model.Category;
import com.sohu.store.model.Comment;
import com.sohu.store.model.IDataItem;
import com.sohu.store.model.RecommendTopic;
import com.sohu.store.model.Update;
import com.sohu.store.util.FileUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParser {

	/**
	 * Builds App items from the "appinfo" array in order. A failure in any required field ends the
	 * whole loop, so the list keeps only the items parsed before the bad one.
	 */
	public static ArrayList<IDataItem> getAppList(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("appinfo");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				App app = new App();
				app.mId = jsonItem.getString("appid");
				app.mName = jsonItem.getString("app_name");
				app.mPackageName = jsonItem.getString("app_pkg_name");
				app.mVersionCode = NumberUtil.toInt(jsonItem.getString("app_ver_code"), 0);
				app.mVersionName = GlobalUtil.formatVersionName(jsonItem.getString("app_ver_name")); 
				app.mIconUrl = jsonItem.getString("icon_url");
				app.mFileUrl = jsonItem.getString("file_url");
				// The server's star value is halved, so a "star" of "9" gives a rating of 4.5.
				app.mRating = NumberUtil.toFloat(jsonItem.getString("star"), 0f) / 2;
				app.mShortDescription = jsonItem.getString("keyword");
				app.mSize = NumberUtil.toLong(jsonItem.getString("size"));
				app.mSizeText = FileUtil.formatFileSize(app.mSize);
				// Installed version code and name are looked up for the package on this device, so
				// that callers can compare them with mVersionCode and mVersionName.
				app.mCurVersionCode = GlobalUtil.getVersionCode(context, app.mPackageName);
				app.mCurVersionName = GlobalUtil.getVersionName(context, app.mPackageName);
				// The next four fields are optional: each read sits in its own try so that a
				// missing key leaves that field at its default instead of dropping the app.
				try {
					app.mCategoryName = jsonItem.getString("app_type");
				} catch (JSONException e) {
					
				}
				try {
					app.mDownloadNum = jsonItem.getString("downloadnum");
				} catch (JSONException e) {
					
				}
				try {
					app.mUpdateDesc = jsonItem.getString("update_desc");
				} catch (JSONException e) {
					
				}
				try {
					// The value is read as a long and passed to java.sql.Date, which treats it as
					// milliseconds since the epoch.
					app.mLastUpdateDate = new Date(jsonItem.getLong("last_up_time"));
				} catch (JSONException e) {
					
				}
				// Entries with a null, empty or whitespace-only package name are parsed but not
				// returned.
				if (!StringUtil.isEmptyOrWhitespace(app.mPackageName)) {
					resultList.add(app);
				}
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}

	/**
	 * Counts raw "appinfo" entries without building models. It can be larger than getAppList's
	 * result, because that method skips entries without a package name and stops at the first bad
	 * item.
	 */
	public static int getAppListSize(String jsonStr) {
		int resultSize = 0;
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("appinfo");
			resultSize = json.length();
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultSize;
	}

	/**
	 * Parses the same fields as getAppList, minus the optional ones, and keys each App by package
	 * name. If two entries share a package name, the later one replaces the earlier.
	 */
	public static HashMap<String, IDataItem> getAppMap(String jsonStr, Context context) {
		HashMap<String, IDataItem> resultMap = new HashMap<String, IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("appinfo");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				App app = new App();
				app.mId = jsonItem.getString("appid");
				app.mName = jsonItem.getString("app_name");
				app.mPackageName = jsonItem.getString("app_pkg_name");
				app.mVersionCode = NumberUtil.toInt(jsonItem.getString("app_ver_code"), 0);
				app.mVersionName = GlobalUtil.formatVersionName(jsonItem.getString("app_ver_name")); 
				app.mIconUrl = jsonItem.getString("icon_url");
				app.mFileUrl = jsonItem.getString("file_url");
				app.mRating = NumberUtil.toFloat(jsonItem.getString("star"), 0f) / 2;
				app.mShortDescription = jsonItem.getString("keyword");
				app.mSize = NumberUtil.toLong(jsonItem.getString("size"));
				app.mSizeText = FileUtil.formatFileSize(app.mSize);
				app.mCurVersionCode = GlobalUtil.getVersionCode(context, app.mPackageName);
				app.mCurVersionName = GlobalUtil.getVersionName(context, app.mPackageName);
				if (!StringUtil.isEmptyOrWhitespace(app.mPackageName)) {
					resultMap.put(app.mPackageName, app);
				}
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultMap;
	}

	/**
	 * Reads the "menu" array into Category items. "menu_id" is read with getInt, so a non-numeric
	 * id aborts the rest of the list.
	 */
	public static ArrayList<IDataItem> getCategoryList(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("menu");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				Category category = new Category();
				category.mId = jsonItem.getInt("menu_id");
				category.mName = jsonItem.getString("menu_name");
				category.mIconUrl = jsonItem.getString("icon_url");
				category.mDescription = jsonItem.getString("keyword");
				// Only positive ids are kept; an id of 0 or below is dropped silently.
				if (category.mId > 0) {
					resultList.add(category);
				}
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}

	/**
	 * Returns a two-slot array: slot 0 holds the ArrayList from getAppList and slot 1 an Integer
	 * total. Callers must cast both slots.
	 */
	public static Object[] getSearchAppList(String jsonStr, Context context) {
		Object[] result = new Object[2];
		ArrayList<IDataItem> appList = getAppList(jsonStr, context);
		result[0] = appList;
		// "search_num" is read only when at least one app was parsed. An empty page reports 0 even
		// if the server sent a larger total.
		if (appList.size() > 0) {
			try {
				int searchNum = (new JSONObject(jsonStr)).getInt("search_num");
				result[1] = searchNum;
			} catch (Exception e) {
				GlobalUtil.logV("parse json error:" + jsonStr);
				GlobalUtil.logE(e.getMessage(), e);
				result[1] = 0;
			}
		} else {
			result[1] = 0;
		}
		return result;
	}

	/**
	 * Collects "name" values from the "keyword" array in first-seen order.
	 */
	public static ArrayList<String> getSearchHotWordList(String jsonStr) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("keyword");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				// The check uses ArrayList.contains, a linear scan, so a repeated word keeps its
				// first position.
				if (!resultList.contains(jsonItem.getString("name"))) { // 重复过滤
					resultList.add(jsonItem.getString("name"));
				}
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}

	/**
	 * Reuses App as a carrier for topic entries from the "topic" array: only id, name, type (in
	 * mCategoryName) and icon are set. No package-name filter is applied.
	 */
	public static ArrayList<App> getSpecAppList(String jsonStr) {
		ArrayList<App> resultList = new ArrayList<App>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("topic");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				App app = new App();
				app.mId = jsonItem.getString("id");
				app.mName = jsonItem.getString("name");
				app.mCategoryName = jsonItem.getString("topic_type");
				app.mIconUrl = jsonItem.getString("icon_url");
				resultList.add(app);
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}

	/**
	 * Parses one app object with the full detail fields. App is created right after the JSON
	 * parses, so invalid JSON returns null. A missing required key, by contrast, returns an App
	 * filled only up to that key.
	 */
	public static App getAppDetail(String jsonStr, Context context) {
		App app = null;
		try {
			JSONObject jsonInfo = new JSONObject(jsonStr);
			app = new App();
			app.mId = jsonInfo.getString("appid");
			app.mName = jsonInfo.getString("app_name");
			app.mPackageName = jsonInfo.getString("app_pkg_name");
			app.mIconUrl = jsonInfo.getString("icon_url");
			app.mFileUrl = jsonInfo.getString("file_url");
			app.mRating = NumberUtil.toFloat(jsonInfo.getString("star"), 0f) / 2;
			app.mSize = NumberUtil.toLong(jsonInfo.getString("size"));
			app.mSizeText = FileUtil.formatFileSize(app.mSize);
			app.mDownloadNum = jsonInfo.getString("downloadnum");
			app.mVersionCode = NumberUtil.toInt(jsonInfo.getString("app_ver_code"), 0);
			app.mVersionName = GlobalUtil.formatVersionName(jsonInfo.getString("app_ver_name")); 
			app.mCurVersionCode = GlobalUtil.getVersionCode(context, app.mPackageName);
			app.mCurVersionName = GlobalUtil.getVersionName(context, app.mPackageName);
			app.mShortDescription = jsonInfo.getString("keyword");
			app.mCategoryName = jsonInfo.getString("app_type");
			app.mFeeCode = jsonInfo.getString("feecode");
			app.mDescription = jsonInfo.getString("desc");
			app.mAuthor = jsonInfo.getString("author");
			// The update time is optional here, and any exception while reading it is ignored.
			try {
				app.mLastUpdateDate = new Date(jsonInfo.getLong("last_up_time"));
			} catch (Exception e) {}
			JSONArray printArray;
			try {
				printArray = jsonInfo.getJSONArray("print");
				JSONObject jsonPrint;
				// At most four screenshots are kept. For example, six "print" entries give arrays
				// of length 4, and one entry gives length 1.
				final int screenshotLen = Math.min(printArray.length(), 4);
				app.mSmallPicUrl = new String[screenshotLen];
				app.mScreenshotUrls = new String[screenshotLen];
				for (int i = 0; i < screenshotLen; i++) {
					jsonPrint = printArray.getJSONObject(i);
					app.mSmallPicUrl[i] = jsonPrint.getString("small_pic_url");
					app.mScreenshotUrls[i] = jsonPrint.getString("big_pic_url");
				}
			} catch (Exception e) { // 截图解析失败时填入占位值
				app.mSmallPicUrl = new String[2];
				app.mScreenshotUrls = new String[2];
				for (int i = 0; i < 2; i++) {
					app.mSmallPicUrl[i] = "null";
					app.mScreenshotUrls[i] = "null";
				}
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return app;
	}
	
	/**
	 * Returns the "devid" string, or null when the input can't be parsed or lacks the key.
	 */
	public static String getUserIdentity(String jsonStr) {
		String userId = null;
		try {
			JSONObject jsonInfo = new JSONObject(jsonStr);
			userId = jsonInfo.getString("devid");
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Reads the "comment" array into Comment items. Numeric fields are converted with the
	 * single-argument NumberUtil.toInt, and only the timestamp is optional.
	 */
	public static ArrayList<IDataItem> getCommentInfoList(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("comment");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				Comment comment = new Comment();
				comment.mId = NumberUtil.toInt(jsonItem.getString("comment_id"));
				comment.mContent = jsonItem.getString("content");
				comment.mAppVerName = GlobalUtil.formatVersionName(jsonItem.getString("app_ver_name"));
				comment.mStar = NumberUtil.toInt(jsonItem.getString("star"));
				comment.mSupport = NumberUtil.toInt(jsonItem.getString("support"));
				try {
					// The same millisecond conversion as the app update time is used; a missing or
					// bad "datetime" leaves mDatetime unset without skipping the comment.
					comment.mDatetime = new Date(jsonItem.getLong("datetime"));
				} catch (Exception e) {}
				resultList.add(comment);
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}

	/**
	 * Reads the "topic_app" array with a reduced field set: no size, rating or URLs beyond the
	 * icon. Entries are not filtered by package name.
	 */
	public static ArrayList<IDataItem> getRecommendList(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("topic_app");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				App app = new App();
				app.mId = jsonItem.getString("appid");
				app.mName = jsonItem.getString("app_name");
				app.mPackageName = jsonItem.getString("app_pkg_name");
				app.mVersionCode = NumberUtil.toInt(jsonItem.getString("app_ver_code"), 0);
				app.mVersionName = GlobalUtil.formatVersionName(jsonItem.getString("app_ver_name")); 
				app.mIconUrl = jsonItem.getString("icon_url");
				app.mCurVersionCode = GlobalUtil.getVersionCode(context, app.mPackageName);
				app.mCurVersionName = GlobalUtil.getVersionName(context, app.mPackageName);
				
				resultList.add(app);
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}
	
	/**
	 * Each "appinfo" item is turned back into a JSON string and sent through getAppDetail, so
	 * these entries get the full detail fields and screenshot fallback.
	 */
	public static ArrayList<IDataItem> getRecommendAppInfo(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("appinfo");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				App app = new App();
				// The App made on the line above is replaced by getAppDetail's result. An item
				// missing a required key still arrives here as a partly filled App.
				app = getAppDetail(jsonItem.toString(), context);
				resultList.add(app);
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}
	
	/**
	 * Reads the "topic_info" array into RecommendTopic items. A non-numeric "menu_id" is given 0
	 * as the fallback argument to toInt.
	 */
	public static ArrayList<IDataItem> getRecommendTopicInfo(String jsonStr, Context context) {
		ArrayList<IDataItem> resultList = new ArrayList<IDataItem>();
		try {
			JSONArray json = (new JSONObject(jsonStr)).getJSONArray("topic_info");
			int jsonLen = json.length();
			JSONObject jsonItem;
			for (int i = 0; i < jsonLen; i++) {
				jsonItem = json.getJSONObject(i);
				RecommendTopic topicinfo = new RecommendTopic();
				topicinfo.mMenuId = NumberUtil.toInt(jsonItem.getString("menu_id"),0);
				topicinfo.mMenuName = jsonItem.getString("menu_name");
				topicinfo.mIconUrl = jsonItem.getString("icon_url");
				topicinfo.mKeyword = jsonItem.getString("keyword");
				resultList.add(topicinfo);
			}
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return resultList;
	}
	
	/**
	 * Hands the whole parsed object to Update.create. It returns null if the string isn't valid
	 * JSON or if create throws.
	 */
	public static Update getClientUpdate(String jsonStr) {
		Update update = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			update = Update.create(json);
		} catch (Exception e) {
			GlobalUtil.logV("parse json error:" + jsonStr);
			GlobalUtil.logE(e.getMessage(), e);
		}
		return update;
	}
}
