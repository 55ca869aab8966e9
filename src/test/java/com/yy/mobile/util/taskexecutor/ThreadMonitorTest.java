/*
 * Tests ThreadMonitor's checks. A slow task is warned of through the normal executor. A
 * queue-length warning fires on IO submits, and its threshold grows after each warning. For the
 * normal pool, a poll of executing tasks and a late-start check are tested. Most tests build
 * ExecutorRunnable records by hand and pass them straight to the monitor; each record has a named
 * task, a thread name, a start time and one made-up submit frame. The After method resets debug
 * and both warning strategies, since the monitor and config are shared across tests.
 */
package com.yy.mobile.util.taskexecutor;

import static com.yy.mobile.util.taskexecutor.TestSupport.waitMain;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.mobile.config.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadMonitorTest {
    /**
     * A field initializer, so each new test instance installs a fresh logger with no lines before
     * its test runs.
     */
    private final TestSupport.RecordingLogger logger = TestSupport.RecordingLogger.install();

    @After
    public void restoreDefaults() {
        YYTaskExecutor.getConfig().isDebug(false).setNormalWarningStrategy(new DefaultWarningStrategy())
                .setIoWarningStrategy(new DefaultWarningStrategy()).apply();
    }

    /**
     * The task's toString supplies the name the warnings print, and the single fixed frame lets
     * the debug trace be matched exactly.
     */
    private static YYTaskExecutor.ExecutorRunnable running(String name, long startTime) {
        YYTaskExecutor.ExecutorRunnable runnable = new YYTaskExecutor.ExecutorRunnable() {
            @Override
            public void run() {
            }
        };
        runnable.task = new Runnable() {
            @Override
            public void run() {
            }

            @Override
            public String toString() {
                return name;
            }
        };
        runnable.runThreadName = "worker";
        runnable.startTime = startTime;
        runnable.stackTraceElements = new StackTraceElement[]{new StackTraceElement("Caller", "submit", "Caller.java", 7)};
        return runnable;
    }

    @Test
    public void slowTaskIsWarnedOfThroughTheExecutor() throws Exception {
        // Only the last value is low, 20 against a 60 ms sleep, so the expected warning is the one
        // about an executed task.
        YYTaskExecutor.getConfig().setNormalWarningStrategy(new DefaultWarningStrategy(100, 10_000, 10_000, 20)).apply();
        YYTaskExecutor.execute(() -> {
            try {
                Thread.sleep(60);
            } catch (InterruptedException ignored) {
            }
        });
        waitMain(() -> logger.has("W/ThreadMonitor: executed runnable = "));
    }

    @Test
    public void queueWarningRaisesItsThresholdAndTracesOnlyWhenDebuggable() {
        // A queue threshold of 2 with the other limits high, so only the queue warning can fire.
        YYTaskExecutor.getConfig().setIoWarningStrategy(new DefaultWarningStrategy(2, 10_000, 10_000, 10_000)).apply();
        // No thread is ever started; the queue is filled by hand so only its length matters to the
        // monitor.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        Map<Runnable, YYTaskExecutor.ExecutorRunnable> executing = Map.of(() -> { }, running("busy", System.currentTimeMillis()));
        for (int i = 0; i < 3; i++) {
            pool.getQueue().add(() -> { });
        }
        ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForIO(pool, executing);
        assertTrue(logger.has("W/ThreadMonitor-QA-IO: waiting task size:3 executing task size:1"));
        assertTrue(logger.has("executing runnable = busy, [worker]runtime = "));
        // Debug is off, so no submit trace is printed.
        assertFalse(logger.has("trace :"));

        // The threshold is now 3 (3 * 1.25): a queue of 3 is quiet, one of 4 warns again.
        logger.lines.clear();
        ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForIO(pool, executing);
        assertFalse(logger.has("ThreadMonitor-QA-IO"));
        pool.getQueue().add(() -> { });
        // Debug is switched on just before the next warning, so that warning adds the made-up
        // frame in "\n\tat " form; the queue of 4 now exceeds the threshold of 3.
        ConfigManager.INSTANCE.setDebuggable(true);
        ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForIO(pool, executing);
        assertTrue(logger.has("waiting task size:4"));
        assertTrue(logger.has("trace :\n\tat Caller.submit(Caller.java:7)"));
    }

    @Test
    public void pollWarnsOfLongRunningTasksAndLateStartIsLoggedAtInfo() {
        // The late-start check below logs at 2001 ms but not at 2000 ms, and a task running for
        // 5000 ms is warned of while one just started is not.
        YYTaskExecutor.getConfig().setNormalWarningStrategy(new DefaultWarningStrategy(100, 2000, 1000, 10_000)).apply();
        long now = System.currentTimeMillis();
        YYTaskExecutor.ExecutorRunnable slow = running("slow", now - 5000);
        // The map keys are throwaway runnables; only the ExecutorRunnable values are checked.
        ThreadMonitor.INSTANCE.poolingExecutingQueueForNormal(Map.of(() -> { }, slow, () -> { }, running("fresh", now)));
        assertTrue(logger.has("W/ThreadMonitor-Normal: executing runnable = slow, [worker]runtime = "));
        assertFalse(logger.has("fresh"));

        // enqueueTime is 2001 ms before startTime, one more than the 2000 ms gap of the on-time
        // task.
        slow.enqueueTime = slow.startTime - 2001;
        ThreadMonitor.INSTANCE.laterExecutingTaskForNormal(slow);
        YYTaskExecutor.ExecutorRunnable onTime = running("on time", now);
        onTime.enqueueTime = now - 2000;
        ThreadMonitor.INSTANCE.laterExecutingTaskForNormal(onTime);
        // A late start is logged at info level under the plain ThreadMonitor tag, not as a
        // warning.
        assertTrue(logger.has("I/ThreadMonitor: slow[worker] run later : 2001"));
        assertFalse(logger.has("on time"));
    }
}
