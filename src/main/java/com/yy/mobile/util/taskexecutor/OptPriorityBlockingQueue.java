/*
 * Priority queue that is also its executor's rejection handler. Its public offer always returns
 * false, so ThreadPoolExecutor adds threads up to its maximum and then rejects the task.
 * rejectedExecution then stores the task with the real offer, and superOffer lets an executor
 * queue a task directly.
 */
package com.yy.mobile.util.taskexecutor;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 优先队列优化
 */
public class OptPriorityBlockingQueue extends PriorityBlockingQueue<Runnable> implements RejectedExecutionHandler {


    private static final String TAG = "OptPriorityBlockingQueue";

    public OptPriorityBlockingQueue(int initialCapacity, Comparator<? super Runnable> comparator) {
        super(initialCapacity, comparator);
    }

    @Override
    public boolean offer(Runnable runnable) {
        return false;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        Logger.warn(TAG, "rejectedExecution r:"+runnable);
        super.offer(runnable);
    }

    public boolean superOffer(Runnable runnable) {
        return super.offer(runnable);
    }
}
