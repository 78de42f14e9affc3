package com.sohu.store.cache;

import com.sohu.store.cache.exception.CacheException;

/**
 * 缓存监听器，消息异步返回给调用者
 */
public interface OnCacheListener {
    /**
     * 缓存获取成功
     *
     * @param code 指定的本次Task的Code
     * @param task 获取对象的Task
     * @param object 获取到的对象
     */
    void onCacheSuccess(int code, RequestInfo task, Object object);

    /**
     * 缓存获取失败
     *
     * @param code 指定的本次Task的Code
     * @param task 失败的Task
     * @param ex 使用异常对象反映个错误
     */
    void onCacheFailed(int code, RequestInfo task, CacheException ex);
}
