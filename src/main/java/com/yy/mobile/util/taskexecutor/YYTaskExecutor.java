/*
 * Runs background work on two thread pools, a NORMAL one and an IO one, and adds main-thread
 * posting, idle-time main-thread tasks and serial task queues on top of them. The public execute
 * overloads all end in one method, which normalises delay and priority, wraps the caller's
 * Runnable in a recycled ExecutorRunnable, and either submits it at once or posts a main-thread
 * timer that submits it later. Static maps keyed by the caller's Runnable track each task as
 * delayed, queued or running, so removeTask can cancel it at the stage it has reached. A monitor
 * thread hands the running maps to ThreadMonitor every 30 seconds, queue executors chain tasks one
 * at a time through the same execute path, and idle runnables fire on the first main-looper idle
 * or after a 10 second fallback.
 */
package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.yy.mobile.config.BasicConfigBuilder;
import com.yy.mobile.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 对线程池的管理，并对闲时任务的封装。
 *
 * @see RuntimeCompat#calculateBestThreadCount()
 */
public class YYTaskExecutor {
    /**
     * Android thread priorities are nice values, where a smaller number means a higher priority,
     * so HIGH (0) ranks above NORMAL and BACKGROUND.
     */
    public final static int THREAD_PRIORITY_LOW = 14;
    public final static int THREAD_PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;
    public final static int THREAD_PRIORITY_NORMAL = 5;
    public final static int THREAD_PRIORITY_HIGH = 0;

    public final static int THREAD_WORK_PRIORITY = THREAD_PRIORITY_NORMAL;

    public final static String NORMAL_THREAD_PREFIX = "YYTaskCPU-";
    public final static String IO_THREAD_PREFIX = "YYTaskIO-";
    private final static String TAG = "YYTaskExecutor";

    private static final int CORE_SIZE = RuntimeCompat.calculateBestThreadCount();

    /**
     * Both pools share these sizes; for example, CORE_SIZE 8 gives a core size of 8 / 2 = 4 and a
     * maximum of 8 + 4 = 12, while CORE_SIZE 1 or less gives 1 and 1.
     */
    private static final int DEFAULT_POOL_CORE_SIZE = (CORE_SIZE <= 1) ? 1 : CORE_SIZE / 2;

    private static final int DEFAULT_POOL_MAX_SIZE = (CORE_SIZE <= 1) ? 1 : CORE_SIZE + CORE_SIZE / 2;

    /**
     * Maps a caller's task to the main-thread runnable that will submit it after its delay; a
     * plain HashMap, so every access synchronizes on the map itself.
     */
    private static final HashMap<Runnable, Runnable> sDelayExecutorRunnableCache = new HashMap<>();
    /**
     * Tasks submitted to a pool but not yet started, keyed by the caller's Runnable; submitting
     * the same Runnable again overwrites its entry, so only the latest wrapper is tracked.
     */
    private static final Map<Runnable, ExecutorRunnable> sCPUExecutorRunnableCache = new ConcurrentHashMap<>();
    private static final Map<Runnable, ExecutorRunnable> sIOExecutorRunnableCache = new ConcurrentHashMap<>();
    /**
     * Tasks currently running on a pool thread; an entry moves here from the queued map when the
     * wrapper starts and leaves when the task returns or throws.
     */
    private static final Map<Runnable, ExecutorRunnable> sCPUExecutingRunnableCache = new ConcurrentHashMap<>();
    private static final Map<Runnable, ExecutorRunnable> sIOExecutingRunnableCache = new ConcurrentHashMap<>();
    /**
     * Idle handlers waiting to run on the main thread, keyed by their Runnable and guarded by
     * synchronizing on the map.
     */
    private static final Map<Runnable, CustomIdleHandler> sMainThreadIdleRunnableCache = new HashMap<>();
    public static boolean isColdLoading = true;

    /**
     * Built at class load; debuggable builds get the THROW strategy for uncaught throwables and
     * other builds get LOG.
     */
    private static ThreadPoolExecutor sNormalThreadPool = new FifoPriorityOptThreadPoolExecutor(
            DEFAULT_POOL_CORE_SIZE, DEFAULT_POOL_MAX_SIZE,
            ConfigManager.INSTANCE.isDebuggable() ? FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                    : FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG, NORMAL_THREAD_PREFIX);

    private static ThreadPoolExecutor sIOThreadPool = new FifoPriorityOptThreadPoolExecutor(
            DEFAULT_POOL_CORE_SIZE, DEFAULT_POOL_MAX_SIZE,
            ConfigManager.INSTANCE.isDebuggable() ? FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                    : FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG, IO_THREAD_PREFIX);

    /**
     * Replaces both pool fields with fresh pools of the same sizes; calls made after it submit to,
     * remove from and resize the new pools.
     */
    public static void optThreadPool() {

        Logger.info(TAG, "optThreadPool");

        sNormalThreadPool =
                new FifoPriorityOptThreadPoolExecutor(
                        DEFAULT_POOL_CORE_SIZE, DEFAULT_POOL_MAX_SIZE,
                        ConfigManager.INSTANCE.isDebuggable() ? FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                                : FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG, NORMAL_THREAD_PREFIX);
        sIOThreadPool = new FifoPriorityOptThreadPoolExecutor(
                DEFAULT_POOL_CORE_SIZE, DEFAULT_POOL_MAX_SIZE,
                ConfigManager.INSTANCE.isDebuggable() ? FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                        : FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG, IO_THREAD_PREFIX);

        // Lets idle core threads exit after the keep-alive time, so an unused pool can shrink to
        // zero threads.
        sIOThreadPool.allowCoreThreadTimeOut(true);
        sNormalThreadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns the current field, which is null after destroy() and changes after optThreadPool().
     */
    public static ThreadPoolExecutor getIOThreadPool() {
        return sIOThreadPool;
    }

    public static ThreadPoolExecutor getNormalThreadPool() {
        return sNormalThreadPool;
    }

    /**
     * ThreadPoolExecutor rejects a negative size with IllegalArgumentException.
     */
    public static void setNormalCorePoolSize(int size) {
        sNormalThreadPool.setCorePoolSize(size);
    }

    static {
        // At class load only the IO pool lets core threads time out; the normal pool's core
        // threads do so only after optThreadPool() replaces it.
        sIOThreadPool.allowCoreThreadTimeOut(true);

        // One dedicated thread named YYPoolMonitor runs the periodic check below.
        ScheduledThreadPoolExecutor poolMonitor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "YYPoolMonitor");
            }
        });

        // First run 40 seconds after class load, then 30 seconds after each run ends, since fixed
        // delay counts from the end of the previous run.
        poolMonitor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                ThreadMonitor.INSTANCE.poolingExecutingQueueForNormal(sCPUExecutingRunnableCache);
                ThreadMonitor.INSTANCE.poolingExecutingQueueForIO(sIOExecutingRunnableCache);
            }
        }, 40, 30, TimeUnit.SECONDS);
    }


    /**
     * Each call returns a new builder; nothing is cached.
     */
    public static BasicConfigBuilder getConfig() {
        return new BasicConfigBuilder();
    }

    /**
     * Picks the pool a task runs on and the pair of tracking maps it is recorded in.
     */
    public enum TaskType {
        NORMAL,
        IO
    }

    /**
     * Shorthand overloads fill in delay 0, THREAD_PRIORITY_BACKGROUND, no callback and
     * TaskType.NORMAL as each one omits them.
     */
    public static void execute(Runnable task) {
        execute(task, 0);
    }

    public static void execute(Runnable task, TaskType taskType) {
        execute(task, 0, THREAD_PRIORITY_BACKGROUND, taskType);
    }

    public static void execute(Runnable task, long delayMills) {
        execute(task, null, delayMills, THREAD_PRIORITY_BACKGROUND, TaskType.NORMAL);
    }

    public static void execute(Runnable task, long delayMills, int priority) {
        execute(task, null, delayMills, priority, TaskType.NORMAL);
    }

    public static void execute(Runnable task, long delayMills, int priority, TaskType taskType) {
        execute(task, null, delayMills, priority, taskType);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread,
                               long delayMills) {
        execute(task, callbackInMainThread, delayMills, THREAD_PRIORITY_BACKGROUND, TaskType.NORMAL);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread) {
        execute(task, callbackInMainThread, 0);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread,
                               long delayMills, int thePriority) {
        execute(task, callbackInMainThread, delayMills, thePriority, TaskType.NORMAL);
    }

    /**
     * A null task is dropped silently; a negative delay is treated as 0.
     */
    public static void execute(Runnable task, Runnable callbackInMainThread,
                               long delayMills, int thePriority, TaskType taskType) {
        if (task == null) {
            return;
        }
        if (delayMills < 0) {
            delayMills = 0;
        }

        // Only 0 is kept: any negative value maps to THREAD_PRIORITY_BACKGROUND and any positive
        // value maps to THREAD_PRIORITY_HIGH (0). For example, 5 (NORMAL), 14 (LOW) and
        // THREAD_PRIORITY_BACKGROUND passed by the shorter overloads all end as 0.
        final int priority;
        if (thePriority < 0) {
            priority = THREAD_PRIORITY_BACKGROUND;
        } else if (thePriority > 0) {
            priority = THREAD_PRIORITY_HIGH;
        } else {
            priority = thePriority;
        }
        // obtain() returns a wrapper that an earlier run has recycled, or null when the free list
        // is empty, in which case a new one is built here.
        ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();
        if (theExecutorRunnable == null) {
            // Inside run, task, taskType, priority and callBack resolve to the fields inherited
            // from ExecutorRunnable, not to this method's parameters, because inherited members
            // shadow enclosing locals; this is why a recycled wrapper runs the values assigned
            // below.
            theExecutorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    try {
                        // The pool thread always starts the task at background level; the priority
                        // field only reaches getPriority() and compareTo().
                        Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                        runThreadName = Thread.currentThread().getName();
                        startTime = System.currentTimeMillis();

                        // Moves the task from the queued map to the running map before it runs, so
                        // removeTask and the monitor see its current state.
                        if (taskType == TaskType.NORMAL) {
                            sCPUExecutorRunnableCache.remove(task);
                            sCPUExecutingRunnableCache.put(task, this);
                            ThreadMonitor.INSTANCE.laterExecutingTaskForNormal(this);
                        } else {
                            sIOExecutorRunnableCache.remove(task);
                            sIOExecutingRunnableCache.put(task, this);
                            ThreadMonitor.INSTANCE.laterExecutingTaskForIO(this);
                        }

                        task.run();

                        // Reached only if task.run() returned normally; the catch block clears
                        // both maps when it throws.
                        if (taskType == TaskType.NORMAL) {
                            sCPUExecutingRunnableCache.remove(task);
                        } else {
                            sIOExecutingRunnableCache.remove(task);
                        }

                        // The main-thread callback is posted only when the task finished without
                        // throwing.
                        if (callBack != null) {
                            getMainThreadHandler().post(callBack);
                        }

                    } catch (Throwable e) {
                        if (taskType == TaskType.NORMAL) {
                            sCPUExecutorRunnableCache.remove(task);
                            sCPUExecutingRunnableCache.remove(task);
                        } else {
                            sIOExecutorRunnableCache.remove(task);
                            sIOExecutingRunnableCache.remove(task);
                        }
                        Logger.error(TAG, "execute error one:", e);
                    } finally {
                        // Returns the pool thread to background level when this wrapper's priority
                        // differs, so the thread's next task starts from that level.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            try {
                                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable ignore) {
                                Logger.error(TAG, " error ignore: " , ignore);
                            }
                        }
                        // The monitor call comes before recycle(), which clears task and callBack
                        // and may hand this object to another execute call at once.
                        endTime = System.currentTimeMillis();
                        if (taskType == TaskType.NORMAL) {
                            ThreadMonitor.INSTANCE.monitorExecutedRunnableForNormal(this);
                        } else {
                            ThreadMonitor.INSTANCE.monitorExecutedRunnableForIO(this);
                        }
                        recycle();
                    }
                }
            };
        }
        // A final copy is needed so the delay runnable below can capture the wrapper.
        final ExecutorRunnable executorRunnable = theExecutorRunnable;
        executorRunnable.taskType = taskType;
        executorRunnable.task = task;
        executorRunnable.callBack = callbackInMainThread;
        executorRunnable.priority = priority;

        // Debuggable builds record the submitting thread's stack on the wrapper.
        if (ConfigManager.INSTANCE.isDebuggable()) {
            executorRunnable.stackTraceElements = Thread.currentThread().getStackTrace();
        }
        // A delayed task waits on the main-thread handler and is only submitted to a pool when the
        // timer fires; its cache entry lets removeTask cancel the timer first. Delaying the same
        // Runnable twice keeps only the newer timer in the map.
        if (delayMills > 0) {
            Runnable delayExecutorRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (sDelayExecutorRunnableCache) {
                        sDelayExecutorRunnableCache.remove(task);
                    }
                    execute(executorRunnable);
                }
            };
            synchronized (sDelayExecutorRunnableCache) {
                sDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
            }
            postToMainThread(delayExecutorRunnable, delayMills);
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * A null wrapper, a wrapper without a task, or a pool already shut down means the task is
     * dropped without running.
     */
    private static void execute(ExecutorRunnable task) {
        if (task == null || task.task == null) {
            return;
        }

        try {
            if (task.taskType == TaskType.NORMAL) {
                if (!sNormalThreadPool.isShutdown()) {
                    // The wrapper is registered and stamped before the pool sees it, because a
                    // worker may start it at once and remove the entry; registering afterwards
                    // would leave a stale entry.
                    sCPUExecutorRunnableCache.put(task.task, task);
                    task.enqueueTime = System.currentTimeMillis();
                    ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForNormal(getNormalThreadPool(), sCPUExecutingRunnableCache);
                    sNormalThreadPool.execute(task);
                }
            } else {
                if (!sIOThreadPool.isShutdown()) {

                    sIOExecutorRunnableCache.put(task.task, task);
                    task.enqueueTime = System.currentTimeMillis();
                    ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForIO(getIOThreadPool(), sIOExecutingRunnableCache);
                    sIOThreadPool.execute(task);
                }
            }
        } catch (Throwable e) {
            // Any throwable from submission, such as the pool rejecting the task, is logged and
            // the task is not run.
            Logger.error(TAG, "execute error two:", e);
        }
    }

    /**
     * Cancels the task wherever it is waiting: a pending delay timer, a plain or idle main-thread
     * post of the same Runnable, or a wrapper still queued in either pool.
     * ThreadPoolExecutor.remove only takes out queued work, so a task already running is not
     * stopped.
     */
    public static void removeTask(Runnable task) {
        if (task == null) {
            return;
        }
        Runnable delayRunnable;
        synchronized (sDelayExecutorRunnableCache) {
            delayRunnable = sDelayExecutorRunnableCache.remove(task);
        }
        if (delayRunnable != null) {
            getMainThreadHandler().removeCallbacks(delayRunnable);
        }
        Runnable executorCPURunnable = sCPUExecutorRunnableCache.remove(task);
        removeRunnableFromMainThread(task);
        if (executorCPURunnable != null) {
            sCPUExecutingRunnableCache.remove(task);
            try {
                if (sNormalThreadPool != null) {
                    sNormalThreadPool.remove(executorCPURunnable);
                }
            } catch (Throwable ignore) {
                Logger.error(TAG, " error ignore: " , ignore);
            }
        }
        Runnable executorIORunnable = sIOExecutorRunnableCache.remove(task);
        if (executorIORunnable != null) {
            sIOExecutingRunnableCache.remove(task);
            try {
                if (sIOThreadPool != null) {
                    sIOThreadPool.remove(executorIORunnable);
                }
            } catch (Throwable ignore) {
                Logger.error(TAG, " error ignore: " , ignore);
            }
        }
    }

    /**
     * Each call returns an independent serial queue.
     */
    public static IQueueTaskExecutor createAQueueExcuter() {
        return new QueueRunnableExcuter();
    }

    /**
     * Runs its tasks one at a time in submission order on the NORMAL pool: mRunning marks that a
     * head task is submitted, and each task starts the next when it finishes.
     */
    private static class QueueRunnableExcuter implements IQueueTaskExecutor {
        /**
         * Tasks waiting or submitted, in order; mQueueExecutorRunnables maps each one to its
         * wrapper, and mSubmitted is the wrapper last handed to the pool.
         */
        private final ArrayList<Runnable> mTasks = new ArrayList<>();

        private final Map<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new HashMap<>();
        private boolean mRunning = false;
        private QueueExecutorRunnable mSubmitted;

        /**
         * Chooses the head under the lock but submits outside it. The head's delay is applied only
         * now, so it counts from when the previous task finished, not from when this task was
         * queued.
         */
        private void executeNext() {
            QueueExecutorRunnable runnableToRun = null;
            synchronized (this) {
                if (mRunning) {
                    return;
                }
                if (mTasks.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
                    mSubmitted = runnableToRun;
                    mRunning = true;
                }
            }
            if (runnableToRun != null) {
                // The QueueExecutorRunnable itself becomes the outer task, so YYTaskExecutor's
                // maps are keyed by the wrapper; the callback is null because the wrapper posts
                // its own callback.
                YYTaskExecutor.execute(runnableToRun, null, runnableToRun.delayMills, runnableToRun.priority);
            }
        }

        @Override
        public void execute(Runnable task, long delayMills) {
            execute(task, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, long delayMills, int priority) {
            execute(task, null, delayMills, priority);
        }

        @Override
        public void execute(Runnable task, Runnable callBack, long delayMills) {
            execute(task, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, Runnable callBack, long delayMills, int priority) {
            // A null task is ignored.
            if (task == null) {
                return;
            }
            QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {
                @Override
                public void run() {

                    // The task leaves the list and map as soon as it starts, so a later removeTask
                    // for it finds nothing to cancel.
                    synchronized (QueueRunnableExcuter.this) {
                        mTasks.remove(task);
                        mQueueExecutorRunnables.remove(task);
                    }

                    // A throwing task is logged and the queue still moves on.
                    try {
                        task.run();
                    } catch (Throwable ignore) {
                        Logger.error(TAG, " QueueExecutorRunnableerror ignore: " , ignore);
                    }

                    // Clearing mRunning before executeNext() lets that call submit the next head;
                    // the callback is posted whether or not the task threw.
                    synchronized (QueueRunnableExcuter.this) {
                        mRunning = false;
                    }
                    if (callBack != null) {
                        getMainThreadHandler().post(callBack);
                    }
                    executeNext();
                }
            };
            executorRunnable.task = task;
            executorRunnable.callBack = callBack;
            executorRunnable.delayMills = delayMills;
            executorRunnable.priority = priority;
            // Queuing a Runnable that is already waiting moves it to the tail and replaces its
            // wrapper.
            synchronized (this) {
                mTasks.remove(task);
                mTasks.add(task);
                mQueueExecutorRunnables.put(task, executorRunnable);
            }
            executeNext();
        }

        @Override
        public void removeTask(Runnable task) {
            if (task == null) {
                return;
            }
            ExecutorRunnable executorRunnable;
            boolean submittedHead;
            synchronized (this) {
                mTasks.remove(task);
                executorRunnable = mQueueExecutorRunnables.remove(task);
                // A wrapper still in the map has not started; when it is the submitted one it
                // holds mRunning, and dropping it frees the queue for the next task.
                submittedHead = executorRunnable != null && executorRunnable == mSubmitted;
                if (submittedHead) {
                    mRunning = false;
                }
            }
            // Cancels the outer submission, which is keyed by the queue wrapper, at whatever stage
            // it has reached.
            if (executorRunnable != null) {
                YYTaskExecutor.removeTask(executorRunnable);
            }
            if (submittedHead) {
                executeNext();
            }
        }
    }

    public static void postToMainThread(Runnable task) {
        postToMainThread(task, 0L);
    }

    /**
     * A null task is ignored; the delay is passed straight to postDelayed, so the task runs on the
     * main thread.
     */
    public static void postToMainThread(Runnable task, long delayMills) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().postDelayed(task, delayMills);
    }

    /**
     * The runnable runs once on the main thread, at the first idle of the main looper or after the
     * 10 second fallback, whichever comes first. Registering it in the cache first lets
     * removeRunnableFromMainThread stop it.
     */
    public static void postIdleRunnableToMainThread(Runnable runnable) {
        CustomIdleHandler idleHandler = new CustomIdleHandler(runnable);
        synchronized (sMainThreadIdleRunnableCache) {
            sMainThreadIdleRunnableCache.put(runnable, idleHandler);
        }
        idleHandler.post();
    }

    /**
     * Removes plain main-thread posts of the Runnable and stops any idle registration made for it.
     */
    public static void removeRunnableFromMainThread(Runnable task) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().removeCallbacks(task);
        CustomIdleHandler idleHandler = null;
        synchronized (sMainThreadIdleRunnableCache) {
            idleHandler = sMainThreadIdleRunnableCache.remove(task);
        }
        if (idleHandler != null) {
            idleHandler.stop();
        }
    }

    /**
     * Bound to the main looper, so anything posted through it runs on the main thread whichever
     * thread posts it.
     */
    private final static HandlerEx sMainThreadHandler = new HandlerEx("MainThreadHandler", Looper.getMainLooper());

    private static HandlerEx getMainThreadHandler() {
        return sMainThreadHandler;
    }

    private static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * The main thread is looked up lazily and cached; the test compares thread identity.
     */
    public static boolean isMainThread() {
        Thread current = Thread.currentThread();
        if (sMainThread == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                sMainThread = looper.getThread();
            }
        }
        return sMainThread == current;
    }

    private static Thread sMainThread = null;

    /**
     * A Runnable that carries one caller-supplied argument, set and read without synchronization.
     */
    public abstract static class RunnableEx implements Runnable {
        private Object mArg;

        public Object getArg() {
            return mArg;
        }

        public void setArg(Object arg) {
            mArg = arg;
        }
    }

    /**
     * shutdown() lets queued tasks finish but accepts no new ones; the fields are then nulled, so
     * later submissions no longer reach a pool.
     */
    public static synchronized void destroy() {

        if (sNormalThreadPool != null) {
            try {
                sNormalThreadPool.shutdown();
            } catch (Exception e) {
                Logger.error(TAG, "Empty Catch on destroy", e);
            }
            sNormalThreadPool = null;
        }

        if (sIOThreadPool != null) {
            try {
                sIOThreadPool.shutdown();
            } catch (Exception e) {
                Logger.error(TAG, "Empty Catch on destroy", e);
            }
            sIOThreadPool = null;
        }
    }

    /**
     * A reusable task wrapper kept on a singly linked free list (sPool, linked through mNext) and
     * guarded by sPoolSync. It carries the task, callback, pool type, priority and timing fields
     * read by ThreadMonitor.
     */
    public abstract static class ExecutorRunnable implements Runnable, Prioritized,
            Comparable<Prioritized> {
        /**
         * At most 100 recycled wrappers are kept; recycling beyond that leaves the object to the
         * garbage collector.
         */
        private static final int MAX_POOL_SIZE = 100;
        private static final Object sPoolSync = new Object();
        public static int sPoolSize = 0;
        private static ExecutorRunnable sPool;
        public Runnable task;
        public Runnable callBack;
        public int priority;

        public TaskType taskType;
        public StackTraceElement[] stackTraceElements;

        public long enqueueTime;
        public long startTime;
        public long endTime;
        public String runThreadName;
        private ExecutorRunnable mNext;


        /**
         * Pops the head of the free list, or returns null when it is empty.
         */
        public static ExecutorRunnable obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    ExecutorRunnable m = sPool;
                    sPool = m.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                }
            }
            return null;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        /**
         * equals is not overridden, so equality stays identity; wrappers with the same priority
         * share a hash code.
         */
        @Override
        public int hashCode() {
            return priority;
        }

        /**
         * Returns the other priority minus this one, so the larger number sorts first: with this
         * at 10 and the other at 0, the result is -10 and this one orders first.
         */
        @Override
        public int compareTo(Prioritized prioritized) {
            return prioritized.getPriority() - priority;
        }

        /**
         * taskType, stackTraceElements and the timing fields are not cleared; the next execute
         * call or run overwrites them.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
        }

        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }

        @Override
        public String toString() {
            return task.toString();
        }
    }

    /**
     * Adds the delay that executeNext passes on when this wrapper reaches the head of its queue.
     */
    private abstract static class QueueExecutorRunnable extends ExecutorRunnable {
        long delayMills;
    }

    /**
     * Runs one Runnable on the main thread either from the main MessageQueue's idle callback or
     * from a delayed fallback post. Whichever fires first cancels the other.
     */
    private static class CustomIdleHandler implements MessageQueue.IdleHandler {

        /**
         * Read by reflection from the main Looper's mQueue field; when it is null, post() throws.
         */
        private static final MessageQueue mMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(),
                "mQueue");
        private static final Handler mHandler = new HandlerEx("IdleHandler", Looper.getMainLooper());
        /**
         * The fallback delay in milliseconds (10 seconds).
         */
        private static final long mRunnableDelayTime = 10000;
        private Runnable mRunnable;

        CustomIdleHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        /**
         * The fallback path: it unregisters the idle handler first so the runnable does not run a
         * second time.
         */
        private final Runnable mPostRunnable = new Runnable() {

            @Override
            public void run() {
                if (mMainThreadQueue != null) {
                    mMainThreadQueue.removeIdleHandler(CustomIdleHandler.this);
                }

                mRunnable.run();

                synchronized (sMainThreadIdleRunnableCache) {
                    sMainThreadIdleRunnableCache.remove(mRunnable);
                }
            }

        };

        @Override
        public boolean queueIdle() {

            // The idle callback runs the task itself, so drop the delayed fallback.
            mHandler.removeCallbacks(mPostRunnable);

            mRunnable.run();

            synchronized (sMainThreadIdleRunnableCache) {
                sMainThreadIdleRunnableCache.remove(mRunnable);
            }

            // Returning false makes the MessageQueue drop this idle handler after one call.
            return false;
        }

        /**
         * The fallback timer is posted before the idle handler is registered; a missing queue
         * raises an Error instead of silently never running.
         */
        public void post() {

            if (mMainThreadQueue != null) {
                mHandler.postDelayed(mPostRunnable, mRunnableDelayTime);
                mMainThreadQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdleHandler main thread queue is null!");
            }
        }

        /**
         * Unregisters both paths; a runnable that has already run is unaffected.
         */
        public void stop() {

            if (mMainThreadQueue != null) {
                mMainThreadQueue.removeIdleHandler(this);
                mHandler.removeCallbacks(mPostRunnable);
            }
        }

    }
}
