/*
 * Checks a raw HTTP response string before it is used. The response must be a brace-delimited JSON
 * object, and if it carries an error_code, that code and its message are thrown as a
 * CacheException.
 */
package com.sohu.store.cache;

import com.sohu.store.cache.exception.CacheError;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * 检查接口返回的 http 数据
     * @param response http 接口返回的字符串
     * @throws CacheException 从接口返回的数据中解析到的错误
     */
    public static void checkResponse(String response) throws CacheException{
        // A null response passes without any check.
        if(response != null){
            String str = StringUtil.strip(response);
            // The test runs on the stripped text, so a bare array such as [1] or an HTML page is
            // rejected with code -1.
            if(!str.startsWith("{") || !str.endsWith("}")){
                throw new CacheException(new CacheError(-1, "Ilegal http response.", str));
            }
            
            // This is a plain substring test, and parseJson then needs both an integer error_code
            // and a string error.
            if(str.indexOf("error_code") >=0){
                CacheError error = parseJson(str);
                if(error != null){
                    throw new CacheException(error);
                }
            }
        }
    }
    
    /**
     * 解析 error_code 和 error 
     */
    private static CacheError parseJson(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int errorCode = jsonObject.getInt("error_code");
            String error = jsonObject.getString("error");
            return new CacheError(errorCode, error, jsonString);
        } catch (JSONException e) {
            // A missing or mistyped field surfaces as an unchecked RuntimeException, not as a
            // CacheException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
