/*
 * Tests the serial queue returned by createAQueueExcuter. In the first test, tasks run in
 * submission order and never overlap, even when the middle one has a 100 ms delay and a high
 * priority, and that task's callback runs on the main thread. The second test checks that none of
 * these stalls the tasks behind them: a task that throws, a task removed while queued, or a
 * delayed head task that is removed.
 */
package com.yy.mobile.util.taskexecutor;

import static com.yy.mobile.util.taskexecutor.TestSupport.await;
import static com.yy.mobile.util.taskexecutor.TestSupport.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class QueueTaskExecutorTest {

    @Test
    public void tasksRunInOrderOneAtATimeWithDelayAndCallback() throws Exception {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        List<String> order = new CopyOnWriteArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicBoolean overlapped = new AtomicBoolean();
        AtomicBoolean callbackOnMain = new AtomicBoolean();
        for (String name : new String[]{"a", "b", "c"}) {
            Runnable task = () -> {
                // compareAndSet(false, ...) latches overlapped at true once two tasks are inside
                // together; a later false cannot clear it.
                overlapped.compareAndSet(false, running.incrementAndGet() > 1);
                order.add(name);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
            };
            if (name.equals("b")) {
                // b waits 100 ms and carries THREAD_PRIORITY_HIGH, yet c, queued after it with no
                // delay, is still expected to run after it.
                queue.execute(task, () -> callbackOnMain.set(YYTaskExecutor.isMainThread()), 100,
                        YYTaskExecutor.THREAD_PRIORITY_HIGH);
            } else {
                queue.execute(task, 0);
            }
        }
        // waitMain pumps the main Looper, where the callback is checked to run; the wait ends only
        // after all three tasks and the callback.
        waitMain(() -> order.size() == 3 && callbackOnMain.get());
        assertEquals(List.of("a", "b", "c"), order);
        assertTrue(!overlapped.get());
    }

    @Test
    public void removedAndFailingTasksDoNotStopTheQueue() throws Exception {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The head blocks on release, so the next two tasks are still queued when removeTask is
        // called; it throws once released.
        queue.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            throw new IllegalStateException("first fails");
        }, 0);
        Runnable removed = () -> order.add("removed");
        queue.execute(removed, 0);
        queue.execute(() -> {
            order.add("last");
            done.countDown();
        }, 0);
        // Removed while the head still holds the queue, so it is taken out before its turn.
        queue.removeTask(removed);
        release.countDown();
        // "last" arriving shows the head's exception did not stop the queue.
        await(done);
        assertEquals(List.of("last"), order);

        // A head waiting on its delay, once removed, frees the queue for the next task.
        IQueueTaskExecutor delayed = YYTaskExecutor.createAQueueExcuter();
        Runnable head = () -> order.add("delayed head");
        // A 10 s head delay; unless its removal frees the queue, "next" would wait behind it for
        // that long.
        delayed.execute(head, 10_000);
        delayed.execute(() -> order.add("next"), 0);
        delayed.removeTask(head);
        waitMain(() -> order.contains("next"));
        // "last" is left over from the first part; "delayed head" must not appear.
        assertEquals(List.of("last", "next"), order);
    }
}
