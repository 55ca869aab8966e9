/*
 * Tests the static YYTaskExecutor entry points under Robolectric. It checks which pool runs a
 * task, judged by thread-name prefix, and that main-thread callbacks run but are skipped when the
 * task throws. It also covers delays measured on the main Looper clock, removing delayed, posted
 * and idle runnables, priority order in a one-thread pool, idle runnables, and destroy. Tests that
 * change the pools call optThreadPool in finally so that later tests, which share this static
 * state, get working pools.
 */
package com.yy.mobile.util.taskexecutor;

import static com.yy.mobile.util.taskexecutor.TestSupport.await;
import static com.yy.mobile.util.taskexecutor.TestSupport.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    @Test
    public void executeRunsOnTheNormalPool() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        AtomicBoolean onMain = new AtomicBoolean(true);
        CountDownLatch done = new CountDownLatch(1);
        // A null task is passed first; the test goes on only if that call returns without
        // throwing.
        YYTaskExecutor.execute(null);
        YYTaskExecutor.execute(() -> {
            thread.set(Thread.currentThread().getName());
            onMain.set(YYTaskExecutor.isMainThread());
            done.countDown();
        });
        await(done);
        // Normal tasks are expected on threads named YYTaskCPU-, IO tasks in the next test on
        // YYTaskIO-.
        assertTrue(thread.get(), thread.get().startsWith("YYTaskCPU-"));
        assertFalse(onMain.get());
    }

    @Test
    public void executeWithIoTypeRunsOnTheIoPool() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        YYTaskExecutor.execute(() -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        }, YYTaskExecutor.TaskType.IO);
        await(done);
        assertTrue(thread.get(), thread.get().startsWith("YYTaskIO-"));
    }

    @Test
    public void callbackRunsOnTheMainThreadUnlessTheTaskThrows() throws Exception {
        TestSupport.RecordingLogger logger = TestSupport.RecordingLogger.install();
        AtomicBoolean callbackOnMain = new AtomicBoolean();
        AtomicBoolean skippedCallback = new AtomicBoolean();
        // This task throws, so its callback is expected never to run and the error to be logged as
        // "execute error one".
        YYTaskExecutor.execute(() -> {
            throw new IllegalStateException("boom");
        }, () -> skippedCallback.set(true));
        YYTaskExecutor.execute(() -> { }, () -> callbackOnMain.set(YYTaskExecutor.isMainThread()));
        // Waits until the second callback has run on the main thread and the first task's error
        // has been logged.
        waitMain(() -> callbackOnMain.get() && logger.has("execute error one: java.lang.IllegalStateException: boom"));
        // One more idle runs any callback still queued on the main Looper before the check that
        // the first was skipped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(skippedCallback.get());
    }

    @Test
    public void delayedTaskWaitsForTheMainThreadClock() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        YYTaskExecutor.execute(done::countDown, 1000);
        // At 999 ms of the main clock the task still waits; the real-time sleep would let a pool
        // thread run it had it been released early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(50);
        assertEquals(1, done.getCount());
        // The last millisecond reaches 1000 ms and releases the task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(done);
    }

    @Test
    public void removeTaskCancelsDelayedAndMainThreadRunnables() {
        AtomicInteger runs = new AtomicInteger();
        Runnable delayed = runs::incrementAndGet;
        Runnable posted = runs::incrementAndGet;
        Runnable idle = runs::incrementAndGet;
        YYTaskExecutor.execute(delayed, 100);
        YYTaskExecutor.postToMainThread(posted, 100);
        YYTaskExecutor.postIdleRunnableToMainThread(idle);
        // The same removeTask call is expected to cancel all three kinds: delayed, posted to main,
        // and idle.
        YYTaskExecutor.removeTask(delayed);
        YYTaskExecutor.removeTask(posted);
        YYTaskExecutor.removeTask(idle);
        // 11 s passes both 100 ms delays and the 10 s idle fallback tested below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, runs.get());
    }

    /**
     * One thread, busy: the waiting tasks run high priority first, and a removed one never runs.
     */
    @Test
    public void busyPoolRunsWaitingTasksByPriorityAndDropsRemovedOnes() throws Exception {
        // One core and one maximum thread, so the blocker holds the only thread and the other
        // tasks queue behind it.
        YYTaskExecutor.getConfig().openThreadOpt(true).setNormalCorePoolSize(1).setNormalMaximumPoolSize(1).apply();
        try {
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch done = new CountDownLatch(1);
            List<String> order = new CopyOnWriteArrayList<>();
            YYTaskExecutor.execute(TestSupport.blocker(release));
            Runnable removed = () -> order.add("removed");
            YYTaskExecutor.execute(() -> {
                order.add("background");
                done.countDown();
            }, 0, -1);
            YYTaskExecutor.execute(() -> order.add("high"), 0, 1);
            YYTaskExecutor.execute(removed, 0, 1);
            // Removed while still waiting in the pool's queue, so it must never run.
            YYTaskExecutor.removeTask(removed);
            release.countDown();
            await(done);
            assertEquals(List.of("high", "background"), order);
        } finally {
            YYTaskExecutor.optThreadPool();
        }
    }

    @Test
    public void postToMainThreadRunsThereAndCanBeTakenBack() throws Exception {
        AtomicBoolean ranOnMain = new AtomicBoolean();
        AtomicBoolean removedRan = new AtomicBoolean();
        Runnable removed = () -> removedRan.set(true);
        // Taken back while its 100 ms delay is still pending on the main Looper.
        YYTaskExecutor.postToMainThread(removed, 100);
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        // Posted from a pool thread, so the runnable has to reach the main Looper to see
        // isMainThread true.
        YYTaskExecutor.execute(() -> YYTaskExecutor.postToMainThread(() -> ranOnMain.set(YYTaskExecutor.isMainThread())));
        waitMain(ranOnMain::get);
        // Runs past the removed runnable's 100 ms, so it would have run by now had it not been
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(removedRan.get());
    }

    /**
     * Under Robolectric the idle handlers run after a message leaves the main queue empty.
     */
    @Test
    public void idleRunnableRunsOnceWhenTheMainQueueIdlesOrAfterTenSeconds() {
        AtomicInteger onIdle = new AtomicInteger();
        AtomicInteger late = new AtomicInteger();
        YYTaskExecutor.postIdleRunnableToMainThread(onIdle::incrementAndGet);
        // An empty message gives the Looper something to run, after which its queue is empty and
        // the idle runnable fires.
        YYTaskExecutor.postToMainThread(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, onIdle.get());

        YYTaskExecutor.postIdleRunnableToMainThread(late::incrementAndGet);
        // With no message at all, the idle runnable has not run after 9999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(0, late.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // After the 10 s mark a message is posted, which would also trigger idle handlers, and 11
        // s more pass; both counters at 1 show each runnable ran once, not once per path.
        YYTaskExecutor.postToMainThread(() -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, onIdle.get());
        assertEquals(1, late.get());
    }

    @Test
    public void destroyShutsThePoolsAndLaterTasksAreDroppedWithAnError() throws Exception {
        TestSupport.RecordingLogger logger = TestSupport.RecordingLogger.install();
        java.util.concurrent.ThreadPoolExecutor normal = YYTaskExecutor.getNormalThreadPool();
        java.util.concurrent.ThreadPoolExecutor io = YYTaskExecutor.getIOThreadPool();
        AtomicBoolean ran = new AtomicBoolean();
        try {
            // After destroy both old pools report shutdown, getNormalThreadPool returns null, and
            // a new execute is logged as "execute error two" instead of running.
            YYTaskExecutor.destroy();
            assertTrue(normal.isShutdown() && io.isShutdown());
            YYTaskExecutor.execute(() -> ran.set(true));
            assertTrue(logger.has("E/YYTaskExecutor: execute error two:"));
            assertNull(YYTaskExecutor.getNormalThreadPool());
        } finally {
            YYTaskExecutor.optThreadPool();
        }
        // Checked after the pools are set up again, to show the task sent while destroyed was
        // dropped, not kept for later.
        Thread.sleep(50);
        assertFalse(ran.get());
    }
}
