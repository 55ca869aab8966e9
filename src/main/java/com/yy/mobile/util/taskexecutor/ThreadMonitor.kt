package com.yy.mobile.util.taskexecutor

import java.util.concurrent.ThreadPoolExecutor

/**
 * ThreadMonitor, 可以在这里添加监控提醒
 */
object ThreadMonitor {
    /**
     * Same value as DefaultWarningStrategy.TAG, but that class uses its own constant.
     */
    const val TAG: String = "ThreadMonitor"

    /**
     * Normal 线程的监控实例
     */
    var normalWarningStrategy: IWarningStrategy = DefaultWarningStrategy()

    /**
     * IO 线程的监控实例
     */
    var ioWarningStrategy: IWarningStrategy = DefaultWarningStrategy()

    /**
     * 把任务放到 Normal 队列中时调用的监控，主要监控等待队列是否有堵塞
     * @param threadPoolExecutor  执行任务的 Normal 线程池实例
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun monitorQueueWhenAddRunnableForNormal(threadPoolExecutor: ThreadPoolExecutor,
                                             executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        // The strategy field is read at call time, so a replacement set through
        // BasicConfigBuilder.apply() takes effect on the next event. The two defaults are separate
        // instances, so each pool's queue threshold grows independently.
        normalWarningStrategy.monitorQueueWhenAddRunnable("Normal", threadPoolExecutor, executingRunnableCache)
    }

    /**
     * 把任务放到 IO 队列中时调用的监控，主要监控等待队列是否有堵塞
     * @param threadPoolExecutor  执行任务的 IO 线程池实例
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun monitorQueueWhenAddRunnableForIO(threadPoolExecutor: ThreadPoolExecutor,
                                         executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        // With the default strategy, this name shows up in the log tag as "ThreadMonitor-QA-IO".
        ioWarningStrategy.monitorQueueWhenAddRunnable("IO", threadPoolExecutor, executingRunnableCache)
    }

    /**
     * 当某一个 Normal 任务执行完成时调用的监控，主要监控某个任务的执行速度问题
     * @param runnable  执行完成的任务实例
     */
    fun monitorExecutedRunnableForNormal(runnable: YYTaskExecutor.ExecutorRunnable) {
        normalWarningStrategy.monitorExecutedRunnable(runnable)
    }

    /**
     * 当某一个 IO 任务执行完成时调用的监控，主要监控某个任务的执行速度问题
     * @param runnable  执行完成的任务实例
     */
    fun monitorExecutedRunnableForIO(runnable: YYTaskExecutor.ExecutorRunnable) {
        ioWarningStrategy.monitorExecutedRunnable(runnable)
    }

    /**
     * 轮询时调用的监控，主要监控 Normal 执行队列是否有堵塞
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun poolingExecutingQueueForNormal(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        // The default strategy logs nothing here unless some task exceeds its executing-time
        // threshold.
        normalWarningStrategy.poolingExecutingQueue("Normal", executingRunnableCache)
    }

    /**
     * 轮询时调用的监控，主要监控 IO 执行队列是否有堵塞
     * @param executingRunnableCache 正在执行队列的缓存实例
     */
    fun poolingExecutingQueueForIO(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        ioWarningStrategy.poolingExecutingQueue("IO", executingRunnableCache)
    }

    /**
     * 当某一个 Normal 任务被移到执行队列时调用的监控，主要监控某一个任务在等待队列中等待执行的时间
     * @param runnable  开始执行的任务实例
     */
    fun laterExecutingTaskForNormal(runnable: YYTaskExecutor.ExecutorRunnable) {
        // Called when a queued Normal task starts running, not when it is submitted.
        normalWarningStrategy.monitorLaterExecutingTask(runnable)
    }

    /**
     * 当某一个 IO 任务被移到执行队列时调用的监控，主要监控某一个任务在等待队列中等待执行的时间
     * @param runnable  开始执行的任务实例
     */
    fun laterExecutingTaskForIO(runnable: YYTaskExecutor.ExecutorRunnable) {
        ioWarningStrategy.monitorLaterExecutingTask(runnable)
    }
}
