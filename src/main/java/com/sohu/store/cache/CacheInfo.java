/*
 * Mutable row snapshot that removeExpiredEntries fills from the cache table.
 */
package com.sohu.store.cache;

public final class CacheInfo{
    int id;
    String filePath;
    long updateTime;
    long accessTime;
    long expires;
}
