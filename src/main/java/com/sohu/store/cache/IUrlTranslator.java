/*
 * Client hook that maps a GET URL to a new string, or acts on POST JSON parameters, per level.
 */
package com.sohu.store.cache;

import android.content.Context;

import org.json.JSONObject;

/**
 * URL转换接口，由客户端实现
 */
public interface IUrlTranslator {
    /**
     * 实现URL的转换
     */
    String decodeGetUrl(Context context, String uri, int level);
    
    void decodePostUrl(Context context, JSONObject nameValuePairs, int level);
}
