/*
 * Tests the pool classes directly. FifoPriorityOptThreadPoolExecutor is checked to run waiting
 * Prioritized tasks smallest value first, in submit order among equals. It should start threads up
 * to its maximum before queueing, and log or ignore an uncaught throwable by strategy.
 * StatableThreadPoolExecutor gets a UnifyLinkedBlockingQueue as both its work queue and its last
 * constructor argument. It is checked to grow to its maximum before queueing, to lower its maximum
 * to the core size after a quiet period, and to raise it again when busy.
 */
package com.yy.mobile.util.taskexecutor;

import static com.yy.mobile.util.taskexecutor.TestSupport.blocker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolsTest {

    /**
     * Records name@thread when run, so one list shows both the run order and the thread that ran
     * each task.
     */
    private static final class Named implements Runnable, Prioritized {
        private final String name;
        private final int priority;
        private final List<String> order;

        Named(String name, int priority, List<String> order) {
            this.name = name;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public void run() {
            order.add(name + "@" + Thread.currentThread().getName());
        }
    }

    @Test
    public void submitRunsWaitingTasksByPriorityFifoAmongEquals() throws Exception {
        // A single thread held by the blocker, so all four Named tasks wait in the queue and their
        // order comes from priority alone.
        FifoPriorityOptThreadPoolExecutor pool = new FifoPriorityOptThreadPoolExecutor(1, "Fifo-");
        CountDownLatch release = new CountDownLatch(1);
        List<String> order = new CopyOnWriteArrayList<>();
        pool.submit(blocker(release));
        pool.submit(new Named("low", 10, order));
        pool.submit(new Named("first", 0, order));
        pool.submit(new Named("middle", 5, order));
        pool.submit(new Named("second", 0, order));
        release.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // Priorities 0, 0, 5, 10: first and second share 0 and keep submit order; the one thread
        // is named with the prefix plus 1.
        assertEquals(List.of("first@Fifo-1", "second@Fifo-1", "middle@Fifo-1", "low@Fifo-1"), order);
    }

    @Test
    public void fifoPoolGrowsToItsMaximumBeforeQueueing() throws Exception {
        FifoPriorityOptThreadPoolExecutor pool = new FifoPriorityOptThreadPoolExecutor(1, 3,
                FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG, "Grow-");
        CountDownLatch release = new CountDownLatch(1);
        try {
            // Four blockers on core 1 and maximum 3: three threads take three tasks and the fourth
            // waits, so threads are added before queueing, unlike a plain ThreadPoolExecutor with
            // an unbounded queue, which queues once the core is busy.
            for (int i = 0; i < 4; i++) {
                pool.submit(blocker(release));
            }
            assertEquals(3, pool.getPoolSize());
            assertEquals(1, pool.getQueue().size());
        } finally {
            release.countDown();
            pool.shutdown();
        }
    }

    @Test
    public void uncaughtThrowableIsLoggedOrIgnoredByStrategy() throws Exception {
        // One logger serves both rounds and IGNORE runs first, so the line can only be present in
        // the LOG round.
        TestSupport.RecordingLogger logger = TestSupport.RecordingLogger.install();
        for (FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy strategy : new FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy[]{
                FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.IGNORE,
                FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG}) {
            FifoPriorityOptThreadPoolExecutor pool = new FifoPriorityOptThreadPoolExecutor(1, 1, strategy, "Strategy-");
            pool.submit(() -> {
                throw new IllegalStateException("uncaught");
            });
            pool.shutdown();
            // Waits for the throwing task to finish before the log is checked.
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
            assertEquals(strategy == FifoPriorityOptThreadPoolExecutor.UncaughtThrowableStrategy.LOG,
                    logger.has("E/YYThreadPoolOptExecutor: Request threw uncaught throwable"));
        }
    }

    /**
     * Polls the pool's running-task count in real time until it is zero, failing after 5 s.
     */
    private static void awaitNoTasks(StatableThreadPoolExecutor pool) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (pool.getRunningTaskCount() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void statablePoolGrowsFirstThenLowersAndRestoresItsMaximum() throws Exception {
        UnifyLinkedBlockingQueue queue = new UnifyLinkedBlockingQueue();
        StatableThreadPoolExecutor pool = new StatableThreadPoolExecutor(4, 8, 60, TimeUnit.SECONDS, queue,
                new FifoPriorityOptThreadPoolExecutor.DefaultThreadFactory("Statable-"), queue);
        CountDownLatch release = new CountDownLatch(1);
        try {
            // Nine blockers on core 4 and maximum 8: eight threads start and the ninth waits in
            // the queue.
            for (int i = 0; i < 9; i++) {
                pool.execute(blocker(release));
            }
            assertEquals(8, pool.getPoolSize());
            assertEquals(1, queue.size());
            release.countDown();
            awaitNoTasks(pool);

            // Low load within the period keeps the maximum; after it, the maximum drops to the core.
            pool.execute(() -> { });
            assertEquals(8, pool.getMaximumPoolSize());
            awaitNoTasks(pool);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
            pool.execute(() -> { });
            assertEquals(4, pool.getMaximumPoolSize());

            CountDownLatch busy = new CountDownLatch(1);
            // Three tasks held at once are expected to raise the maximum back to 8.
            for (int i = 0; i < 3; i++) {
                pool.execute(blocker(busy));
            }
            busy.countDown();
            assertEquals(8, pool.getMaximumPoolSize());
        } finally {
            release.countDown();
            pool.shutdown();
        }
    }
}
