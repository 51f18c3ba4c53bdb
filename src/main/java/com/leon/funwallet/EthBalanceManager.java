/*
 * Process-wide holder of a fixed two-thread pool for background work and a handler bound to the
 * main looper for posting results to the UI thread. Threads are named "eth-balance-thread-N". At
 * most four tasks wait in the queue, and a further submission drops the oldest waiting one. Once
 * shutdown has run, the same instance silently discards any new task.
 */
package com.leon.funwallet;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EthBalanceManager
{
    private static volatile EthBalanceManager instance;
    private final ExecutorService ethExecutor;
    private final Handler mainHandler;
    
    private EthBalanceManager()
    {
        // Core and maximum are both 2, so the keep-alive never applies. DiscardOldestPolicy evicts
        // the oldest queued task instead of throwing when two are running and four are waiting.
        this.ethExecutor = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(4),
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "eth-balance-thread-" + count.getAndIncrement());
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Double-checked locking on the class object, with the volatile field, ensures one instance
     * even when first called from several threads.
     */
    public static EthBalanceManager getInstance() {
        if (instance == null) {
            synchronized (EthBalanceManager.class) {
                if (instance == null) {
                    instance = new EthBalanceManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Never blocks the caller. If the queue is full the oldest waiting task is lost, and after
     * shutdown the new task is dropped.
     */
    public void executeEthTask(Runnable task) {
        ethExecutor.execute(task);
    }
    
    public void postToMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Lets running and queued tasks finish but refuses new ones. The pool cannot be restarted and
     * the singleton is not replaced.
     */
    public void shutdown() {
        if (!ethExecutor.isShutdown()) {
            ethExecutor.shutdown();
        }
    }
}
