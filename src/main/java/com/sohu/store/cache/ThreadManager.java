/*
 * Runs cache download tasks on one shared static thread pool whose waiting queue is ordered by
 * resource type. exec hands a CacheFutureTask to the executor, and once the five core threads are
 * busy the queued tasks are taken in the order set by RunnableComparator. The comparator ranks
 * each task by looking up its DownloadTask's type in sTypeMap, and DefaultThreadFactory creates
 * the worker threads with numbered names.
 */
package com.sohu.store.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    // 保持存活时间（秒）
    private static final int KEEP_ALIVE = 10;
    // 核心线程数 和可用大线程
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXI_POOL_SIZE = 128;
    // 不同优先级资源类型映射(优先级:数字越小越优先)
    static final HashMap<ResType, Integer> sTypeMap = new HashMap<ResType, Integer>();
    static {
        sTypeMap.put(ResType.api, 0);
        sTypeMap.put(ResType.raw, 1);
        sTypeMap.put(ResType.image, 2);
        sTypeMap.put(ResType.unknow, 3);
        sTypeMap.put(null, 0);
    }
    private static final Comparator<Runnable> sComparator = new RunnableComparator();
    /**
     * PriorityBlockingQueue is unbounded, so the executor keeps extra work here instead of growing
     * past the core pool. The capacity of 10 is only a starting size, and tasks of equal rank come
     * out in no guaranteed order.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new PriorityBlockingQueue<Runnable>(
            10, sComparator);
    private static final ThreadFactory sThreadFactory = new DefaultThreadFactory();
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXI_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sWorkQueue, sThreadFactory);
    
    static void exec(CacheFutureTask cacheTask) {
        sExecutor.execute(cacheTask);
    }
    
    static class RunnableComparator implements Comparator<Runnable>{

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            int result = 0;
            if (lhs instanceof CacheFutureTask && rhs instanceof CacheFutureTask) {
                CacheFutureTask lhsTask = (CacheFutureTask) lhs;
                CacheFutureTask rhsTask = (CacheFutureTask) rhs;
                DownloadTask lt = lhsTask.getTask();
                DownloadTask rt = rhsTask.getTask();
                int le = sTypeMap.get(lt.mTaskInfo.mType);
                int re = sTypeMap.get(rt.mTaskInfo.mType);
                // A negative result puts lhs first: api (0) against image (2) gives -2. Any
                // Runnable that is not a CacheFutureTask compares as equal (0).
                result = le - re;
            }
            return result;
        }
        
    }
    
    static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbering starts at 1 and rises by one per thread, giving names such as CacheTask
            // #1.
            return new Thread(r, "CacheTask #" + mCount.getAndIncrement());
        }
    }
}
