/*
 * Shared constants for the cache package: default expiry periods, authorization levels and their
 * bounds, a log tag and logging switches, buffer size, an entry limit and a default user agent
 * string.
 */
package com.sohu.store.cache;

import com.sohu.store.Constants;

public interface CacheConstants {

    public static final String PACKAGE_NAME = Constants.PACKAGE_NAME;

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_SECRET = "YOUR_API_SECRET";

    /**
     * Expiry periods are in milliseconds: 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the
     * image period is 7,200,000 ms, which is two hours.
     */
    public static final long DEF_FOR_API = 30 * 60 * 1000L;
    public static final long DEF_FOR_RAW = 30 * 60 * 1000L;
    public static final long DEF_FOR_IMG = 120 * 60 * 1000L;

    public static final int AUTHLEVEL_PUBLIC = 0;
    public static final int AUTHLEVEL_CLIENT = 1;
    public static final int AUTHLEVEL_USER   = 2;
    public static final int AUTHLEVEL_AUTO   = 3;

    public static final int AUTHLEVEL_BASE  = AUTHLEVEL_PUBLIC;
    public static final int AUTHLEVEL_MAX   = AUTHLEVEL_AUTO;

    public static final String TAG ="SohuCache";
    public static final int BUFFER_SIZE = 2048;

    /**
     * Number of rows kept once expired entries are purged by CacheFiles.removeExpiredEntries.
     */
    public static final int MAX_CACHES = 1000;

    public static final String DEFAULT_USER_AGENT = "Apache-HttpClient/Android";

    /**
     * log for info
     */
    public static final boolean LOGI = false;
    /**
     * log for verbose
     */
    public static final boolean LOGV = false;
}
