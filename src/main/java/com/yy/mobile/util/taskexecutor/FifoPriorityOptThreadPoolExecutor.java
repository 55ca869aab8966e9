/*
 * Runs tasks on a ThreadPoolExecutor that uses an OptPriorityBlockingQueue as both its work queue
 * and its rejection handler, so the pool adds threads up to its maximum before tasks wait. Waiting
 * tasks are taken lowest priority value first, then in submission order. execute either passes a
 * task to YYTaskExecutor, depending on the thread prefix, or calls optExecute. optExecute queues
 * the task directly when a thread is idle or the pool is full, and otherwise goes through
 * ThreadPoolExecutor. runningTaskCount rises in optExecute and falls in afterExecute, which also
 * unwraps futures so that task failures reach the UncaughtThrowableStrategy.
 */
package com.yy.mobile.util.taskexecutor;

import com.yy.mobile.config.ConfigManager;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FifoPriorityOptThreadPoolExecutor extends ThreadPoolExecutor {
    static final int THREAD_PRIORITY_LOW = 14;
    static final int THREAD_PRIORITY_BACKGROUND = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    // 正常工作时的Priority类型
    static final int THREAD_WORK_PRIORITY = 5;
    static final int THREAD_PRIORITY_NORMAL = 5;
    static final int THREAD_PRIORITY_HIGH = 0;
    private static final String TAG = "YYThreadPoolOptExecutor";
    /**
     * Puts the smallest priority value at the head of the queue, so a task with
     * THREAD_PRIORITY_HIGH (0) runs before one with THREAD_PRIORITY_LOW (14). Two LoadTasks with
     * equal priority fall back to their order numbers, which gives first-in first-out among
     * equals.
     */
    private static Comparator<? super Runnable> priorityComparator = new Comparator<Runnable>() {


        @Override
        public int compare(Runnable o1, Runnable o2) {
            if (o1 instanceof Prioritized && o2 instanceof Prioritized) {
                final Prioritized l1 = (Prioritized) o1;
                final Prioritized l2 = (Prioritized) o2;
                int result = l1.getPriority() - l2.getPriority();

                if (result == 0 && l1 instanceof LoadTask && l2 instanceof LoadTask) {
                    final LoadTask<?> loadTask1 = (LoadTask<?>) l1;
                    final LoadTask<?> loadTask2 = (LoadTask<?>) l2;
                    result = loadTask1.order - loadTask2.order;
                }

                return result;
            } else {
                // If either side isn't Prioritized, the pair counts as equal, so such tasks have
                // no defined order relative to any other task.
                return 0;
            }
        }


    };
    /**
     * Selects the routing in execute. Only the two shorter constructors set it, after their
     * this(...) call returns.
     */
    protected String mThreadPrefix = "";
    /**
     * Source of the LoadTask order numbers. getAndIncrement gives each task of this executor a
     * distinct, rising value that the comparator uses to break ties.
     */
    private final AtomicInteger ordering = new AtomicInteger();
    private final UncaughtThrowableStrategy uncaughtThrowableStrategy;
    private final OptPriorityBlockingQueue theQueue;

    /**
     * Fixed-size pool, with core and maximum both poolSize and no keep-alive, using the LOG
     * strategy. The 512 is only an initial capacity, because PriorityBlockingQueue is unbounded.
     */
    public FifoPriorityOptThreadPoolExecutor(final int poolSize, String threadNamePrefix) {
        this(poolSize, UncaughtThrowableStrategy.LOG, new OptPriorityBlockingQueue(512, priorityComparator), threadNamePrefix);
    }

    public FifoPriorityOptThreadPoolExecutor(final int poolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy,
                                             OptPriorityBlockingQueue theQueue, String threadNamePrefix) {
        this(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new DefaultThreadFactory(threadNamePrefix, uncaughtThrowableStrategy),
                uncaughtThrowableStrategy, theQueue);
        mThreadPrefix = threadNamePrefix;
    }

    public FifoPriorityOptThreadPoolExecutor(int minPoolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy, String threadNamePrefix) {
        // Threads above minPoolSize end after 30 idle seconds.
        this(minPoolSize, maxPoolSize, 30L, TimeUnit.SECONDS, new DefaultThreadFactory(threadNamePrefix, uncaughtThrowableStrategy)
                , uncaughtThrowableStrategy, new OptPriorityBlockingQueue(512, priorityComparator));
        mThreadPrefix = threadNamePrefix;
    }

    public FifoPriorityOptThreadPoolExecutor(int minPoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit,
                                             ThreadFactory threadFactory, UncaughtThrowableStrategy uncaughtThrowableStrategy,
                                             OptPriorityBlockingQueue theQueue) {
        // theQueue is passed twice. As the work queue, its offer always fails, so
        // ThreadPoolExecutor adds a thread up to maxPoolSize. When it can't add one, it rejects
        // the task into the same queue's rejectedExecution, which stores the task.
        super(minPoolSize, maxPoolSize, keepAliveTime, timeUnit, theQueue,
                threadFactory, theQueue);
        this.uncaughtThrowableStrategy = uncaughtThrowableStrategy;
        this.theQueue = theQueue;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void execute(final Runnable command) {
        // ExecutorRunnable tasks always run on this pool. Other tasks go to YYTaskExecutor when
        // this pool's prefix is its normal or IO prefix, and run here only otherwise.
        if (command instanceof YYTaskExecutor.ExecutorRunnable) {
            optExecute(command);
        } else if (YYTaskExecutor.NORMAL_THREAD_PREFIX.equals(mThreadPrefix)){
            YYTaskExecutor.execute(command);
        } else if (YYTaskExecutor.IO_THREAD_PREFIX.equals(mThreadPrefix)) {
            YYTaskExecutor.execute(command, YYTaskExecutor.TaskType.IO);
        } else {
            optExecute(command);
        }
    }

    private final AtomicInteger runningTaskCount = new AtomicInteger();

    public int getRunningTaskCount() {
        return runningTaskCount.get();
    }

    /**
     * 优化的执行任务
     */
    private void optExecute(final Runnable command) {
        // Example: with 4 threads and 3 counted tasks, one thread is idle, so the task goes
        // straight into the priority queue and no thread is created. With 4 threads and 4 counted
        // tasks, below the maximum, super.execute grows the pool.
        if (shouldEnqueueDirectly()) {
            theQueue.superOffer(command);
        } else {
            super.execute(command);
        }
        // The task is counted after it is queued, whichever path was taken. The decrement in
        // afterExecute balances this once a worker has run the task.
        runningTaskCount.incrementAndGet();
    }

    /**
     * 是否直接放入队列执行
     */
    private boolean shouldEnqueueDirectly() {
        int poolSize = getPoolSize();
        int runningTaskCount = this.runningTaskCount.get();
        int maxPoolSize = getMaximumPoolSize();
        // poolSize minus running above 0 means some thread has no counted task. poolSize at or
        // above the maximum means no thread can be added, so queuing directly skips the failing
        // offer and the rejection path.
        return poolSize - runningTaskCount > 0 || poolSize >= maxPoolSize;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable, T result) {
        // Wrapping submitted tasks in LoadTask gives them a priority and an order number for the
        // comparator.
        return new LoadTask<T>(runnable, result, ordering.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new LoadTask<T>(callable, ordering.getAndIncrement());
    }

    @Override
    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Balances the increment in optExecute, before a THROW strategy can leave this method.
        runningTaskCount.decrementAndGet();
        // FutureTask catches its task's exception, so t is null here. get() on a finished,
        // uncancelled future rethrows that exception wrapped in an ExecutionException, which is
        // then passed to the strategy.
        if (t == null && r instanceof Future<?>) {
            Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    // Will cause the future if it threw an exception to rethrow the exception.
                    future.get();
                } catch (InterruptedException e) {
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                } catch (ExecutionException e) {
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "FifoPriorityThreadPoolExecutor:" + super.toString();
    }

    /**
     * Decides what happens to a Throwable from a task's future in afterExecute, or from a worker's
     * run in DefaultThreadFactory. The base handle, which IGNORE uses, does nothing.
     */
    public static enum UncaughtThrowableStrategy {
        /**
         * Silently ignores all uncaught throwables.
         */
        IGNORE,
        /**
         * Logs uncaught throwables and then ignores them.
         */
        LOG() {
            @Override
            protected void handle(Throwable t) {
                Logger.error(TAG, "Request threw uncaught throwable", t);
            }
        },
        /**
         * Rethrows uncaught throwables in the source thread or task.
         */
        THROW() {
            @Override
            protected void handle(Throwable t) {
                // Wrapping is needed because handle declares no checked exceptions.
                throw new RuntimeException(t);
            }
        };

        protected void handle(Throwable t) {
            // Do nothing.
        }
    }

    /**
     * A {@link java.util.concurrent.ThreadFactory} that builds threads with thread priority
     * {@link android.os.Process#THREAD_PRIORITY_BACKGROUND} and with the given thread prefix.
     */
    public static class DefaultThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private String mThreadPrefix;
        private UncaughtThrowableStrategy mUncaughtThrowableStrategy;


        public DefaultThreadFactory(String threadPrefix) {
            // Debuggable builds get THROW; all other builds get LOG.
            this(threadPrefix, ConfigManager.INSTANCE.isDebuggable() ? UncaughtThrowableStrategy.THROW : UncaughtThrowableStrategy.LOG);
        }

        public DefaultThreadFactory(String threadPrefix, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
            mThreadPrefix = threadPrefix;
            mUncaughtThrowableStrategy = uncaughtThrowableStrategy;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            // Numbering starts at 1 for each factory, so prefix P gives thread names P1, P2 and so
            // on.
            final String name = mThreadPrefix + threadNumber.getAndIncrement();
            Thread result = new Thread(runnable, name) {
                @Override
                public void run() {
                    // The priority is set inside run, on the new thread itself, because the
                    // one-argument setThreadPriority changes the calling thread.
                    android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                    try {
                        super.run();
                    } catch (Throwable e) {
                        if (mUncaughtThrowableStrategy != null) {
                            mUncaughtThrowableStrategy.handle(e);
                        }
                    }

                }
            };
            // A new thread inherits daemon status from the thread that creates it, so this forces
            // every pool thread to be non-daemon whatever the caller's status.
            if (result.isDaemon()) {
                result.setDaemon(false);
            }
            Logger.info(TAG, "new thread " + name);
            return result;
        }
    }

    /**
     * Future wrapper that records the task's priority and its executor-wide order number, which
     * the comparator and compareTo read.
     */
    static class LoadTask<T> extends FutureTask<T> implements Prioritized, Comparable<Prioritized> {

        private final int priority;
        private final int order;

        public LoadTask(final Runnable runnable, final T result, final int order) {
            super(runnable, result);

            if (runnable instanceof Prioritized) {
                this.priority = ((Prioritized) runnable).getPriority();
            } else {
                // Tasks that don't implement Prioritized default to THREAD_PRIORITY_BACKGROUND.
                this.priority = THREAD_PRIORITY_BACKGROUND;
            }
            this.order = order;
        }

        public LoadTask(final Callable<T> callable, final int order) {
            super(callable);
            if (callable instanceof Prioritized) {
                this.priority = ((Prioritized) callable).getPriority();
            } else {
                this.priority = THREAD_PRIORITY_BACKGROUND;
            }
            this.order = order;
        }

        /**
         * Equality looks only at order and priority, so two LoadTasks are equal only when they
         * share an order number.
         */
        public boolean equals(Object o) {
            if (o instanceof LoadTask) {
                final LoadTask<?> loadTask = (LoadTask<?>) o;
                return order == loadTask.order && priority == loadTask.priority;
            } else {
                return false;
            }
        }

        public int hashCode() {
            int result = priority;
            result = 31 * result + order;
            return result;
        }

        @Override
        public int compareTo(Prioritized prioritized) {
            // Same rule as the comparator: the lower priority value comes first, and the order
            // number breaks ties against another LoadTask.
            int result = this.priority - prioritized.getPriority();
            if (result == 0 && prioritized instanceof LoadTask) {
                LoadTask<?> loadTask = (LoadTask<?>) prioritized;
                result = this.order - loadTask.order;
            }
            return result;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public String toString() {
            // Prints hashCode, that is 31 * priority + order, not the identity hash.
            return "LoadTask{" + this.hashCode() + "}";
        }
    }

}
