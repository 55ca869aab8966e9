/*
 * Tests SdkNormalExecutorAdapter, built with a concurrency limit and a name. With a limit of 2,
 * six 30 ms tasks are never seen running more than two at once. With a limit of 1, a command that
 * throws still lets the next one run.
 */
package com.yy.mobile.util.taskexecutor;

import static com.yy.mobile.util.taskexecutor.TestSupport.await;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SdkNormalExecutorAdapterTest {

    @Test
    public void runsAtMostTheLimitAtOnce() throws Exception {
        SdkNormalExecutorAdapter adapter = new SdkNormalExecutorAdapter(2, "sdk");
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            adapter.execute(() -> {
                // accumulateAndGet with Math::max keeps the highest number of tasks seen running
                // at once.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        await(done);
        assertTrue("at once: " + most.get(), most.get() <= 2);
    }

    @Test
    public void failingCommandFreesItsSlot() throws Exception {
        // A null name is passed. With a limit of 1, the second command can only start if the first
        // one's slot is given back after it throws.
        SdkNormalExecutorAdapter adapter = new SdkNormalExecutorAdapter(1, null);
        CountDownLatch done = new CountDownLatch(1);
        adapter.execute(() -> {
            throw new IllegalStateException("fails");
        });
        adapter.execute(done::countDown);
        await(done);
    }
}
