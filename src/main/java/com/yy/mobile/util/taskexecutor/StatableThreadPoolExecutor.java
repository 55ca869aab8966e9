/*
 * Thread pool that queues a task directly when a thread is idle or the pool is full, and otherwise
 * lets ThreadPoolExecutor decide, which may create a thread. It also lowers its maximum size to
 * the core size under light load and restores it under heavier load. execute increments
 * runningTaskCount after handing off the task, and afterExecute decrements it. The adjustment
 * logic in execute reads that count and lastAdjustPoolSizeTime.
 */
package com.yy.mobile.util.taskexecutor;

import android.os.SystemClock;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StatableThreadPoolExecutor extends ThreadPoolExecutor {
    private final UnifyLinkedBlockingQueue theQueue;

    public StatableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit keepAliveUnit, UnifyLinkedBlockingQueue theQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        // By default, the maximum is lowered at most once every 10 seconds.
        this(corePoolSize, maximumPoolSize, keepAliveTime, keepAliveUnit, 10, TimeUnit.SECONDS, theQueue, threadFactory, handler);
    }

    public StatableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit keepAliveUnit, long adjustPoolSizeTime, TimeUnit adjustPoolSizeUnit, UnifyLinkedBlockingQueue theQueue, ThreadFactory threadFactory,
                                      RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, keepAliveUnit, theQueue, threadFactory, handler);
        this.theQueue = theQueue;
        this.initialMaximumPoolSize = maximumPoolSize;
        this.adjustPoolSizeTimePeriod = adjustPoolSizeUnit.toMillis(adjustPoolSizeTime);
    }

    /**
     * The maximum that execute restores whenever load is not low.
     */
    private final int initialMaximumPoolSize;
    private final long adjustPoolSizeTimePeriod;
    /**
     * Uptime of the last shrink, or of the last time more tasks than core threads were counted.
     * Because it starts at 0, the first shrink is allowed once uptime exceeds the period.
     */
    private long lastAdjustPoolSizeTime;
    private final AtomicInteger runningTaskCount = new AtomicInteger();

    @Override
    public void execute(final Runnable command) {
        if (shouldEnqueueDirectly()) {
            theQueue.superOffer(command);
        } else {
            super.execute(command);
        }

        int corePoolSize = getCorePoolSize();
        int runningTaskCount = this.runningTaskCount.incrementAndGet();

        // Load counts as low when the count is under half the core size while threads beyond the
        // core exist. Example: core 4, 1 running, 6 threads gives 2 < 4 and 6 > 4, so if the
        // period has passed the maximum drops to 4 and ThreadPoolExecutor lets the surplus idle
        // threads end.
        if (runningTaskCount * 2 < corePoolSize && getPoolSize() > corePoolSize) {
            long uptimeMillis = SystemClock.uptimeMillis();
            if (uptimeMillis - lastAdjustPoolSizeTime > adjustPoolSizeTimePeriod) {
                lastAdjustPoolSizeTime = SystemClock.uptimeMillis();
                setMaximumPoolSize(corePoolSize);
            }
        } else {
            setMaximumPoolSize(initialMaximumPoolSize);
            if (runningTaskCount > corePoolSize) {
                // More counted tasks than core threads restarts the timer, which holds off the
                // next shrink for a full period.
                lastAdjustPoolSizeTime = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        // Balances the increment in execute. The super call is omitted; ThreadPoolExecutor's
        // afterExecute is empty.
        runningTaskCount.decrementAndGet();
    }

    public int getRunningTaskCount() {
        return runningTaskCount.get();
    }

    public boolean shouldEnqueueDirectly() {
        int poolSize = getPoolSize();
        int runningTaskCount = this.runningTaskCount.get();
        int maxPoolSize = getMaximumPoolSize();
        // Queues directly if some thread has no counted task, or if the pool can't add threads.
        return poolSize - runningTaskCount > 0 || poolSize >= maxPoolSize;
    }

}
