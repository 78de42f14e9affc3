/*
 * Comparators for ordering cache entries and request parameters.
 */
package com.sohu.store.cache;

import java.util.Comparator;

import org.apache.http.NameValuePair;

/**
 * 辅助用的查询结果排序器
 */
public class ListSortor {
    /*package*/ static class CacheAccessSortor implements Comparator<CacheInfo> {

        @Override
        public int compare(CacheInfo info1, CacheInfo info2) {
            long ts1 = info1.accessTime;
            long ts2 = info2.accessTime;
            long diff = ts1 - ts2;
            // Sorts by accessTime, newest first. For example, 200 against 100 gives diff 100 and
            // returns -1.
            return diff < 0 ? 1 :
                    diff > 0 ? -1 : 0;
        }
        
    }
    
    /*package*/ static class CacheExpiredSortor implements Comparator<CacheInfo> {

        @Override
        public int compare(CacheInfo info1, CacheInfo info2) {
            // Orders by expiry moment, updateTime plus expires, in ascending order, so the entry
            // that expires soonest comes first.
            long e1 = info1.updateTime + info1.expires;
            long e2 = info2.updateTime + info2.expires;
            long diff = e1 - e2;
            return diff > 0 ? 1 :
                    e1 == e2 ? 0 : -1;
        }
        
    }
    
    /*package*/ static class PostListSortor implements Comparator<NameValuePair> {
        private int orderStyle;

        PostListSortor(int or) {
            this.orderStyle = or;
        }

        @Override
        public int compare(NameValuePair b1, NameValuePair b2) {
            int first = b1.getName().compareTo(b2.getName());
            // -1 表示降序
            return orderStyle == -1 ? 0 - first : first;
        }

    }
}
