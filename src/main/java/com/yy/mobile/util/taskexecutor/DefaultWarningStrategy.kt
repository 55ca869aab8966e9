/*
 * Logs a warning when a task pool crosses a threshold: queue length on enqueue, run time so far
 * when polled, total run time when a task finishes, and wait time before start. Times are
 * millisecond deltas taken from the task's recorded timestamps. Stack traces are added only when
 * debugging is on. The queue threshold is state that changes as the instance runs.
 */
package com.yy.mobile.util.taskexecutor

import com.yy.mobile.config.ConfigManager
import com.yy.mobile.util.utils.TextUtils
import java.util.concurrent.ThreadPoolExecutor

/**
 * Default strategy that logs blocked queues and slow or late tasks.
 */
open class DefaultWarningStrategy(private var warningQueueSize: Int = RuntimeCompat.calculateBestThreadCount() * 2,
                             private var warningLaterRuntime: Int = 2000,
                             private var warningExecutingRuntime: Int = 1000,
                             private var warningExecutedRunTime: Int = 1000) : IWarningStrategy {

    companion object {
        const val TAG = "ThreadMonitor"
    }

    override fun monitorQueueWhenAddRunnable(poolName: String, threadPoolExecutor: ThreadPoolExecutor, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        val queueCount = threadPoolExecutor.queue.size
        if (queueCount > warningQueueSize) {
            // The threshold rises to 1.25 times the current count and never falls, so warnings
            // thin out as the queue grows. With threshold 16 and 17 waiting, this logs and sets
            // 21, and the next report needs more than 21 waiting.
            warningQueueSize = (queueCount * 1.25).toInt()
            val tag = TAG + "-QA-" + poolName
            Logger.warn(tag, "waiting task size:" + queueCount + " executing task size:" + executingRunnableCache.values.size)
            var delta = 0L
            // Every running task is logged here with its time so far, whether or not it is slow.
            executingRunnableCache.values.forEach {
                delta = System.currentTimeMillis() - it.startTime
                Logger.warn(tag, "executing runnable = " + it + ", [" + it.runThreadName + "]runtime = " + delta)
                if (ConfigManager.isDebuggable) {
                    Logger.warn(tag, "trace :" + TextUtils.formatStackTrace(it.stackTraceElements))
                }
            }
        }
    }

    override fun poolingExecutingQueue(poolName: String, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        val tag = TAG + '-'+poolName
        var delta = 0L
        executingRunnableCache.values.forEach {
            delta = System.currentTimeMillis() - it.startTime
            // The comparison is strict, so a task at exactly 1000 ms under the default is not
            // reported. A slow task is reported again on each poll while it runs.
            if (delta > warningExecutingRuntime) {
                Logger.warn(tag, "executing runnable = " + it + ", [" + it.runThreadName + "]runtime = " + delta)
                if (ConfigManager.isDebuggable) {
                    Logger.warn(tag, "trace :" + TextUtils.formatStackTrace(it.stackTraceElements))
                }
            }
        }
    }

    override fun monitorExecutedRunnable(runnable: YYTaskExecutor.ExecutorRunnable) {
        // This is the total run time from start to end, checked with the same strict comparison as
        // the polling check.
        val delta = runnable.endTime - runnable.startTime

        if (delta > warningExecutedRunTime) {
            Logger.warn(TAG, "executed runnable = " + runnable + ", [" + runnable.runThreadName + "]runtime = " + delta)
            if (ConfigManager.isDebuggable) {
                Logger.warn(TAG, "trace :" + TextUtils.formatStackTrace(runnable.stackTraceElements))
            }
        }
    }

    override fun monitorLaterExecutingTask(runnable: YYTaskExecutor.ExecutorRunnable) {
        val delta = runnable.startTime - runnable.enqueueTime
        if (delta > warningLaterRuntime) {
            // Late starts are logged at info level, while the other checks use warn.
            Logger.info(TAG, "$runnable[${runnable.runThreadName}] run later : $delta")
        }
    }

}
