/*
 * Holds the recommended-app list as a process-wide singleton that a cache request fills: a
 * successful response is parsed as a String by ApiParser and replaces the whole list. Failures
 * leave the previous list in place.
 */
package com.sohu.store.util;

import android.content.Context;

import com.sohu.store.api.ApiParser;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.IDataItem;

import java.util.ArrayList;

public class RecommendAppInfoList implements OnCacheListener {
	
	private static RecommendAppInfoList mInstance = null;
    private Context mContext;
    private static ArrayList<IDataItem> sRecommendAppList = new ArrayList<IDataItem>();
    
    private RecommendAppInfoList(Context context) {
        mContext = context;
    }
    
    /**
     * Created lazily, without synchronization. The context from the first call is kept for every
     * later parse.
     */
    public static RecommendAppInfoList getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RecommendAppInfoList(context);
        }
        return mInstance;
    }

    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
    }

    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
        sRecommendAppList  = ApiParser.getRecommendList((String)response, mContext);
    }
    
    
    /**
     * Returns the live list object, not a copy.
     */
    public ArrayList<IDataItem>  getAppList() {
        return sRecommendAppList;
    }
    
    public void setAppList(ArrayList<IDataItem>  list) {
        sRecommendAppList = list;
    }
}
