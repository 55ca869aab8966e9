/*
 * Drives the public YYTaskExecutor API as an app would. It installs a console logger and an IO
 * maximum pool size, then submits work: a task to each of the normal and IO pools, a task with a
 * main-thread callback, a delayed task, a delayed task that is taken back, and three tasks on a
 * serial queue. Results land in a concurrent map keyed by description. The main Looper is then
 * pumped until five results and three queue entries arrive, or until five seconds pass, and the
 * map is printed.
 */
package com.yy.mobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.mobile.util.taskexecutor.ILogger;
import com.yy.mobile.util.taskexecutor.IQueueTaskExecutor;
import com.yy.mobile.util.taskexecutor.YYTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uses the library as an app would, under Robolectric (the main Looper is this test's thread), and
 * prints what came back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * A skip-list map, because pool threads and the main thread both write to it and the printout
     * walks it in sorted key order, whatever thread finished first.
     */
    private final Map<String, String> results = new ConcurrentSkipListMap<>();

    @Test
    public void run() throws Exception {
        YYTaskExecutor.getConfig().setLogger(new ILogger() {
            @Override
            public void info(String tag, String msg) {
                System.out.println("I/" + tag + ": " + msg);
            }

            @Override
            public void warn(String tag, String msg) {
                System.out.println("W/" + tag + ": " + msg);
            }

            @Override
            public void error(String tag, String msg, Throwable throwable) {
                System.out.println("E/" + tag + ": " + msg + " " + throwable);
            }
        }).setIoMaximumPoolSize(4).apply();

        YYTaskExecutor.execute(() -> results.put("normal pool", Thread.currentThread().getName()));
        YYTaskExecutor.execute(() -> results.put("io pool", Thread.currentThread().getName()),
                YYTaskExecutor.TaskType.IO);
        YYTaskExecutor.execute(() -> results.put("task", "done"),
                () -> results.put("callback on main thread", String.valueOf(YYTaskExecutor.isMainThread())));
        YYTaskExecutor.execute(() -> results.put("after 500 ms", "ran"), 500);
        Runnable removed = () -> results.put("removed", "ran anyway");
        YYTaskExecutor.execute(removed, 1000);
        // Removed before the main Looper clock is ever advanced, so its 1000 ms delay has not
        // elapsed; if removal holds, putIfAbsent below records "did not run".
        YYTaskExecutor.removeTask(removed);

        List<String> order = new CopyOnWriteArrayList<>();
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        for (int i = 1; i <= 3; i++) {
            final String name = "q" + i;
            queue.execute(() -> order.add(name), 0);
        }

        // Moves the Robolectric main clock 1500 ms, past both the 500 ms and 1000 ms delays; the
        // loop then waits in real time for pool threads and runs any main-Looper messages they
        // post, such as the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        long end = System.currentTimeMillis() + 5000;
        // Five results are expected: normal pool, io pool, task, callback and after 500 ms; the
        // removed task is not counted.
        while ((results.size() < 5 || order.size() < 3) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        results.put("queue order", order.toString());
        results.putIfAbsent("removed", "did not run");
        results.forEach((key, value) -> System.out.println(key + " -> " + value));
    }
}
