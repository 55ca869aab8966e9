package com.yy.mobile.util.taskexecutor;

/**
 * A task with a priority; the pools' queues run smaller values first.
 */
public interface Prioritized {
    int getPriority();
}
