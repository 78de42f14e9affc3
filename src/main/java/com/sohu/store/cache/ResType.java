/*
 * Kind of cached resource. It selects the default expiry and is passed when cache files are
 * created.
 */
package com.sohu.store.cache;

/**
 * 缓存资源的类型
 */
public enum ResType {
    api, image, raw, unknow
}
