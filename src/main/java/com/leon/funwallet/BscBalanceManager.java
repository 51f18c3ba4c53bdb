/*
 * Process-wide holder of a small background pool and a main-thread handler, used to run work off
 * the UI thread and post results back. The pool has two threads named "bsc-balance-thread-N" and a
 * queue of four tasks. When the pool is full, the oldest queued task is dropped to admit the new
 * one. After shutdown the singleton remains, and tasks passed to executeBscask are silently
 * discarded by the rejection policy.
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

public class BscBalanceManager
{
    private static volatile BscBalanceManager instance;
    private final ExecutorService bscExecutor;
    private final Handler mainHandler;

    private BscBalanceManager()
    {
        // Core and maximum sizes are both 2, so the 30-second keep-alive never applies. The
        // bounded queue plus DiscardOldestPolicy means a seventh pending task evicts the first
        // queued one rather than throwing.
        this.bscExecutor = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(4),
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "bsc-balance-thread-" + count.getAndIncrement());
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static BscBalanceManager getInstance()
    {
        // Double-checked locking: the volatile field and the second null check inside the lock
        // mean only one instance is created even under concurrent first calls.
        if (instance == null)
        {
            synchronized (EthBalanceManager.class)
            {
                if (instance == null) instance = new BscBalanceManager();
            }
        }

        return instance;
    }

    public void executeBscask(Runnable task)
    {
        // Runs the task on a pool thread or queues it. It never blocks or throws for a full queue,
        // because the oldest waiting task is dropped instead.
        bscExecutor.execute(task);
    }

    public void postToMainThread(Runnable task)
    {
        mainHandler.post(task);
    }

    public void shutdown()
    {
        // Stops accepting new tasks but lets running and queued ones finish. It is not
        // restartable.
        if (!bscExecutor.isShutdown())
        {
            bscExecutor.shutdown();
        }
    }
}
