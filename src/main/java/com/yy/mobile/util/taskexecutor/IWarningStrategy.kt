package com.yy.mobile.util.taskexecutor

import java.util.concurrent.ThreadPoolExecutor

/**
 * ThreadMonitor holds one implementation per pool and passes "Normal" or "IO" as poolName. The
 * executing cache is keyed by the submitted Runnable and seen here through a read-only Map.
 */
interface IWarningStrategy {
    /**
     * 把任务放到队列中时调用的监控，主要监控等待队列是否有堵塞
     * @param poolName  线程池的名称
     * @param threadPoolExecutor  执行任务的线程池实例
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun monitorQueueWhenAddRunnable(poolName: String, threadPoolExecutor: ThreadPoolExecutor, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>)

    /**
     * 轮询时调用的监控，主要监控执行队列是否有堵塞
     * @param poolName  线程池的名称
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun poolingExecutingQueue(poolName: String, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>)

    /**
     * 当某一个任务执行完成时调用的监控，主要监控某个任务的执行速度问题
     * @param runnable  执行完成的任务实例
     */
    fun monitorExecutedRunnable(runnable: YYTaskExecutor.ExecutorRunnable)

    /**
     * 当某一个任务被移到执行队列时调用的监控，主要监控某一个任务在等待队列中等待执行的时间
     * @param runnable  开始执行的任务实例
     */
    fun monitorLaterExecutingTask(runnable: YYTaskExecutor.ExecutorRunnable)
}
