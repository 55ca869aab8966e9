package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a logger that keeps its lines, and waits with a timeout.
 */
final class TestSupport {
    private TestSupport() {
    }

    static final class RecordingLogger implements ILogger {
        final List<String> lines = new CopyOnWriteArrayList<>();

        static RecordingLogger install() {
            RecordingLogger logger = new RecordingLogger();
            Logger.setLogger(logger);
            return logger;
        }

        @Override
        public void info(String tag, String msg) {
            lines.add("I/" + tag + ": " + msg);
        }

        @Override
        public void warn(String tag, String msg) {
            lines.add("W/" + tag + ": " + msg);
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            lines.add("E/" + tag + ": " + msg + " " + throwable);
        }

        boolean has(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    /**
     * Runs the main Looper, 10 ms of its clock at a time, until the condition holds; fails after
     * 5 s of real time.
     */
    static void waitMain(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * A task that holds its thread until the latch is released.
     */
    static Runnable blocker(CountDownLatch release) {
        return () -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        };
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(5, TimeUnit.SECONDS));
    }
}
