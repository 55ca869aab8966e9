package com.yy.mobile.util.taskexecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class UnifyLinkedBlockingQueue extends LinkedBlockingQueue<Runnable> implements
        RejectedExecutionHandler {

    // Always refuse, so the pool grows to its maximum size; rejected tasks are queued in rejectedExecution.
    @Override
    public boolean offer(Runnable runnable) {

        return false;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

        // Calls the inherited offer directly, because this class's own offer always refuses; its
        // result is not checked.
        super.offer(r);
    }

    /**
     * Enqueues without going through the refusing offer.
     */
    public boolean superOffer(Runnable command) {

        return super.offer(command);
    }
}
