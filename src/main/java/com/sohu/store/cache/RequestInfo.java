/*
 * Describes one cache request: resource type, GET or POST, URL, auth level, expiry in
 * milliseconds, and parameters kept as a NameValuePair list for GET or a JSONObject for POST. The
 * convenience constructors all delegate to the full constructor, which resolves the expiry
 * sentinels. equals and hashCode define request identity from type, method, URL, auth level and
 * only the parameters matching the method. equals also compares mExpires.
 */
package com.sohu.store.cache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;
import org.json.JSONObject;

/**
 * 请求的任务描述对象，直接通过属性来访问信息（方便外界直接使用），区分不同的Task
 */
public class RequestInfo {

    /**
     * Means zero expiry. The constructor resolves it, so mExpires never holds -2.
     */
    public static final int NO_EXPIRES = -2;
    public static final int DEFAULT_EXPIRES = -1;
    
    /**
     * Excluded from equals and hashCode, so attaching an object does not change the request's
     * identity.
     */
    public Object mObject; //可以放强引用
    public final int mAuthLevel;
    public final ResType mType;
    public final ResMethod mResMethod;
    /**
     * Not final, yet it feeds hashCode and equals. Changing it while the request is a key in a
     * hash collection would make the entry unfindable.
     */
    public String mUri;
    public final long mExpires; //ms
    public final List<NameValuePair> mGetValues;
    public final JSONObject mPostValues;

    /**
     * api类型的无Header缓存
     * 
     * @param type 表示此任务对应的Cache资源类型
     * @param uri 标识资源的URL
     * @param authLevel 该资源的身份授权等级
     */
    public RequestInfo(ResType type, String uri, int authLevel) {
        // GET with the type's default expiry and no parameters.
        this(type, ResMethod.get, uri, authLevel, DEFAULT_EXPIRES, null, null);
    }
    
    /**
     * api类型的无Header缓存
     * 
     * @param type 表示此任务对应的Cache资源类型
     * @param uri 标识资源的URL
     * @param authLevel 该资源的身份授权等级
     * @param nameValuePairs 带请求和限制参数
     */
    public RequestInfo(ResType type, String uri, int authLevel, List<NameValuePair> nameValuePairs) {
        this(type, ResMethod.get, uri, authLevel, DEFAULT_EXPIRES, nameValuePairs, null);
    }
    
    /**
     * api类型的无Header缓存
     * 
     * @param type 表示此任务对应的Cache资源类型
     * @param uri 标识资源的URL
     * @param authLevel 该资源的身份授权等级
     * @param nameValuePairs 带请求和限制参数
     */
    public RequestInfo(ResType type, String uri, int authLevel, JSONObject nameValuePairs) {
        // A JSONObject argument selects POST, while the List overloads select GET.
        this(type, ResMethod.post, uri, authLevel, DEFAULT_EXPIRES, null, nameValuePairs);
    }

    /**
     * api类型的无Header缓存
     * 
     * @param type 表示此任务对应的Cache资源类型
     * @param uri 标识资源的URL
     * @param authLevel 该资源的身份授权等级
     * @param expires 缓存后的有效期时间，{@link #DEFAULT_EXPIRES}表示使用默认值，{@link #NO_EXPIRES}表示有效期为0
     * @param nameValuePairs 可以是请求和限制参数
     */
    public RequestInfo(ResType type, String uri, int authLevel,
                            long expires, List<NameValuePair> nameValuePairs) {
        this(type, ResMethod.get, uri, authLevel, expires, nameValuePairs, null);
    }

    /**
     * @param type 表示此任务对应的Cache资源类型
     * @param resMethod 请求资源的方式
     * @param uri 标识资源的URL
     * @param authLevel 该资源的身份授权等级
     * @param expires 缓存后的有效期时间，{@link #DEFAULT_EXPIRES}表示使用默认值，{@link #NO_EXPIRES}表示有效期为0
     */
    public RequestInfo(ResType type, ResMethod resMethod, String uri, int authLevel,
                            long expires, List<NameValuePair> getPairs, JSONObject postPairs) {
        mType = type;
        mResMethod = resMethod;
        mUri = uri;
        mAuthLevel = authLevel;
        mGetValues = getPairs;
        mPostValues = postPairs;

        // Examples: DEFAULT_EXPIRES with image gives CacheConstants.DEF_FOR_IMG, raw and unknow
        // both get DEF_FOR_RAW, NO_EXPIRES gives 0, and 60000 stays 60000 ms.
        if (expires == DEFAULT_EXPIRES) {
            if (type == ResType.api) {
                mExpires = CacheConstants.DEF_FOR_API;
            } else if (type == ResType.image) {
                mExpires = CacheConstants.DEF_FOR_IMG;
            } else {
                mExpires = CacheConstants.DEF_FOR_RAW;
            }
        } else {
            if (expires == NO_EXPIRES) {
                mExpires = 0;            
            } else {
                mExpires = expires;
            }
        }
    }

    @Override
    public int hashCode() {
        // mExpires and mObject are left out, so requests that differ only in expiry share a hash
        // without being equal.
        int hash = 1;
        hash = LangUtils.hashCode(hash, mType);
        hash = LangUtils.hashCode(hash, mResMethod);
        hash = LangUtils.hashCode(hash, mUri);
        hash = LangUtils.hashCode(hash, mAuthLevel);
        // A post request is hashed by the string form of mPostValues, which may be null.
        if (mResMethod == ResMethod.post) {
            hash = LangUtils.hashCode(hash, mPostValues == null ? null : mPostValues.toString());
        }
        // The GET list is hashed through List.hashCode over its NameValuePair elements.
        if (mResMethod == ResMethod.get) {
            hash = LangUtils.hashCode(hash, mGetValues);
        }
        return hash;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        // A null or non-RequestInfo argument makes the cast or a field access throw, which is
        // caught and returns false.
        try {
            RequestInfo thatTask = (RequestInfo) that;
            if (mType != thatTask.mType) {
                return false;
            } else if (mResMethod != thatTask.mResMethod) {
                return false;
            }
            if (!LangUtils.equals(mUri, thatTask.mUri)) {
                return false;
            }
            if (mAuthLevel != thatTask.mAuthLevel) {
                return false;
            }
            if (mExpires != thatTask.mExpires) {
                return false;
            }
            // POST parameters are compared by their JSON text, the same form hashCode uses.
            if (mResMethod == ResMethod.post) {
                String in = mPostValues == null ? null : mPostValues.toString();
                String out = thatTask.mPostValues == null ? null : thatTask.mPostValues.toString();
                if (!LangUtils.equals(in, out)) {
                    return false;
                }
            }
            if (mResMethod == ResMethod.get) {
                return LangUtils.equals(mGetValues, thatTask.mGetValues);
            }
        } catch(Exception ex) {
            return false;
        }
        // Reached only for a method other than GET, once every check has passed.
        return true;
    }

    @Override
    public String toString() {
        return "RequestInfo [mObject=" + mObject + ", mAuthLevel="
                + mAuthLevel + ", mType=" + mType + ", mResMethod="
				+ mResMethod + ", mUri=" + mUri + ", mExpires=" + mExpires
				+ ", mGetValues=" + mGetValues
				+ ", mPostValues=" + mPostValues + "]";
	}

	public JSONObject getPostValues() {
    	return mPostValues;
    }
}
