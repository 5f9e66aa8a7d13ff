/*
 * Lazily created singleton that owns four thread pools and one Timer shared by the application.
 * open builds the pools on its first call and returns the same instance afterwards. close shuts
 * everything down and clears the instance, so the next open builds a fresh set. A single
 * ThreadFactoryBuilder is reused, and its name format is changed before each build. That gives
 * each pool its own thread-name prefix, so the set-then-build order matters.
 */
package com.pelbevia.context;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelbevia.cache.handler.CacheExecuterHandler;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorePool {
    private final static Logger logger = LoggerFactory.getLogger(CorePool.class);

    /**
     * This is the queue capacity of the cache, receipt and other pools. JmxPoolPolicy also uses it
     * as a threshold, while the jmx pool's own queue holds 10000.
     */
    private final static int QUEUESIZE = 1000;

    private ExecutorService jmxReqPool;
    private ExecutorService cachePool;
    private ExecutorService otherPool;

    private ExecutorService receiptPool;

    private ThreadFactoryBuilder builder;

    /**
     * Cleared by close, so open creates a new instance afterwards.
     */
    private static CorePool instance;

    private Timer timePool;

    private CorePool() {
        init();
    }

    public static CorePool open() {
        if (instance == null) {
            instance = new CorePool();
        }
        return instance;
    }

    private void init() {
        builder = new ThreadFactoryBuilder();
        // Every thread built from this builder logs uncaught exceptions through
        // UnCauseExceptionImpl.
        builder.setUncaughtExceptionHandler(new UnCauseExceptionImpl());

        builder.setNameFormat("jmxrequest-thread-%d");
        // The pool keeps 50 core threads and queues up to 10000 tasks before adding threads, up to
        // 300. Extra threads exit after 30 seconds idle. Rejection happens only when the queue is
        // full and all 300 threads are busy.
        jmxReqPool = new ThreadPoolExecutor(50,//核心线程
                300,// MaximumPoolSize 线程池之中活动线程的最大数目，
                30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(10000),
                new JmxPoolPolicy());

        ((ThreadPoolExecutor) jmxReqPool).setThreadFactory(builder.build());

        builder.setNameFormat("cache-thread-%d");
        // A keep-alive of 0 means threads above the 10 core threads end as soon as they go idle.
        cachePool = new ThreadPoolExecutor(10,
                50,// MaximumPoolSize 线程池之中活动线程的最大数目，
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUESIZE),
                new CacheExecuterHandler());

        ((ThreadPoolExecutor) cachePool).setThreadFactory(builder.build());

        builder.setNameFormat("receipt-thread-%d");
        // With CallerRunsPolicy, a task submitted when the queue is full and 50 threads are busy
        // runs on the submitting thread instead.
        receiptPool = new ThreadPoolExecutor(10,
                50,// MaximumPoolSize 线程池之中活动线程的最大数目，
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUESIZE),
                new ThreadPoolExecutor.CallerRunsPolicy());
        ((ThreadPoolExecutor) receiptPool).setThreadFactory(builder.build());

        builder.setNameFormat("other-thread-%d");
        otherPool = new ThreadPoolExecutor(10,
                50,// MaximumPoolSize 线程池之中活动线程的最大数目，
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUESIZE),
                new ThreadPoolExecutor.CallerRunsPolicy());
        ((ThreadPoolExecutor) otherPool).setThreadFactory(builder.build());

        // A single Timer runs every scheduled looper on one background thread, one after another.
        timePool = new Timer();
    }

    public void close() {
        // shutdown stops new submissions but does not wait for queued tasks. Afterwards the
        // getters return null until open builds a new instance.
        timePool.cancel();
        receiptPool.shutdown();
        otherPool.shutdown();
        cachePool.shutdown();
        jmxReqPool.shutdown();

        jmxReqPool = null;
        cachePool = null;
        receiptPool = null;
        otherPool = null;
        timePool = null;
        builder = null;
        instance = null;
    }

    public ExecutorService getJmxPool() {
        return jmxReqPool;
    }

    public ExecutorService getCachePool() {
        return cachePool;
    }

    public ExecutorService getOtherPool() {
        return otherPool;
    }

    public ExecutorService getReceiptPool() {
        return receiptPool;
    }

    /**
     * This is fixed-delay scheduling: each run is timed from when the previous run actually
     * started, so delays push later runs back.
     */
    public void loop(DxpLooper looper, Date start, long period) {
        timePool.schedule(looper, start, period);
    }

    /**
     * This is fixed-rate scheduling: after a delay, the missed runs execute in quick succession to
     * keep to the original schedule.
     */
    public void loopNoWaite(DxpLooper looper, Date start, long period) {
        timePool.scheduleAtFixedRate(looper, start, period);
    }

    private class JmxPoolPolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("jmx request pool is shut down");
            }
            // If the queue has drained below 1000 by the time of rejection, the task is
            // resubmitted. Otherwise it runs synchronously on the caller's thread.
            if (executor.getQueue().size() < QUEUESIZE) {
                executor.execute(r);
            } else {
                r.run();
            }
        }
    }

    private class UnCauseExceptionImpl implements UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.error(new StringBuilder("thread :[{").append(t.getName()).append("}]" + " happened error ").toString(), e);
        }
    }
}
