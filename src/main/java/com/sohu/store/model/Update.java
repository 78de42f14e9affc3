/*
 * Wraps one App built from a JSON reply. create walks the appinfo array and writes every element
 * into the same App, so with several elements the last one's values win. An empty array yields an
 * App with default fields. Parse errors are logged rather than thrown, so any fields set before a
 * failure are kept and an Update is always returned.
 */
package com.sohu.store.model;

import com.sohu.store.util.FileUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NumberUtil;

import java.io.Serializable;
import java.sql.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Update implements Serializable {
    private static final long serialVersionUID = -2199889249998864441L;
    public final App mApp;

    public Update(App app) {
        mApp = app;
    }

    public static Update create(JSONObject resultObj) {
        App app = new App();
        try {
            JSONArray jsonArray = resultObj.getJSONArray("appinfo");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                app.mId = itemObj.getString("appid");
                app.mName = itemObj.getString("app_name");
                app.mPackageName = itemObj.getString("app_pkg_name");
                app.mVersionCode = NumberUtil.toInt(itemObj.getString("app_ver_code"), 0);
                app.mVersionName = GlobalUtil.formatVersionName(itemObj.getString("app_ver_name"));
                app.mIconUrl = itemObj.getString("icon_url");
                app.mFileUrl = itemObj.getString("file_url");
                // The feed's star value is halved, so "7" gives a rating of 3.5.
                app.mRating = NumberUtil.toFloat(itemObj.getString("star"), 0) / 2;
                app.mShortDescription = itemObj.getString("keyword");
                app.mSize = NumberUtil.toLong(itemObj.getString("size"));
                app.mSizeText = FileUtil.formatFileSize(app.mSize);
                // This inner try means a missing update_desc or last_up_time only loses these two
                // fields; the earlier fields stay set. If update_desc is absent, last_up_time is
                // not read at all. last_up_time is taken as epoch milliseconds for java.sql.Date.
                try {
					app.mUpdateDesc = itemObj.getString("update_desc");
					app.mLastUpdateDate = new Date(itemObj.getLong("last_up_time"));
				} catch (Exception e) {
					GlobalUtil.logE(e.getMessage(), e);
				}
            }
        } catch (Exception e) {
            GlobalUtil.logE(e.getMessage(), e);
        }
        return new Update(app);
    }

}
