/*
 * Holds one process-wide ThreadPoolExecutor, created lazily by the holder class on the first
 * getInstance call. The pool keeps 8 core threads and adds threads up to 32 only once all 128
 * queue slots are taken. Threads beyond the core stop after 20 idle seconds.
 */
package app.adid;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static class InstanceHolder
    {
        static final ThreadPoolManager instance = new ThreadPoolManager();
    }

    private ThreadPoolExecutor executor = null;
    private ArrayBlockingQueue<Runnable> queue = null;

    private ThreadPoolManager() {
        int corePoolSize = 8;
        int maximumPoolSize = 32;
        int queueSize = 128;
        long keepAliveTime = 20;

        queue = new ArrayBlockingQueue<Runnable>(queueSize);
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
    }

    public static ThreadPoolManager getInstance()
    {
        return InstanceHolder.instance;
    }

    public synchronized ThreadPoolExecutor getExecutor() {
        // A terminated pool is replaced by a new one with the same sizes, which reuses the old
        // queue.
        if(executor.isTerminated()) {
            executor = null;
            executor = new ThreadPoolExecutor(8, 32, 20, TimeUnit.SECONDS, queue);
        }

        return executor;
    }
}
