package com.yy.mobile.util.taskexecutor;

/**
 * Runs its tasks one after another, in the order they were given.
 */
public interface IQueueTaskExecutor {
    void execute(Runnable task, long delayMills);

    void execute(Runnable task, long delayMills, int priority);

    void execute(Runnable task, Runnable callBack, long delayMills);

    void execute(Runnable task, Runnable callBack, long delayMills, int priority);

    void removeTask(Runnable task);
}
