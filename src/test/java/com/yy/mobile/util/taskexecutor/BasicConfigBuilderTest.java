/*
 * Checks that one BasicConfigBuilder.apply changes only the settings given to it. The debug flag,
 * logger, normal pool sizes and keep-alive, cold loading and the normal warning strategy take
 * effect, while the IO pool's sizes, keep-alive and warning strategy keep their earlier values. A
 * second apply that sets only openThreadOpt(true) is expected to replace both pool instances, to
 * allow core-thread timeout on the new normal pool, and to leave the debug flag set. The finally
 * block sets debug off, cold loading on and a fresh default strategy, because this configuration
 * is static and shared with later tests.
 */
package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yy.mobile.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BasicConfigBuilderTest {

    @Test
    public void applySetsOnlyWhatWasGiven() {
        TestSupport.RecordingLogger logger = new TestSupport.RecordingLogger();
        DefaultWarningStrategy strategy = new DefaultWarningStrategy();
        // Snapshots of the IO side taken before apply, so the assertions can show it was left
        // unchanged.
        IWarningStrategy ioStrategy = ThreadMonitor.INSTANCE.getIoWarningStrategy();
        ThreadPoolExecutor normal = YYTaskExecutor.getNormalThreadPool();
        ThreadPoolExecutor io = YYTaskExecutor.getIOThreadPool();
        int ioCore = io.getCorePoolSize();
        int ioMax = io.getMaximumPoolSize();
        long ioKeepAlive = io.getKeepAliveTime(TimeUnit.MILLISECONDS);
        // A core size above the current maximum, with a larger maximum, is taken whole.
        int core = normal.getMaximumPoolSize() + 1;
        try {
            // On recent JDKs ThreadPoolExecutor.setCorePoolSize rejects a core size above the
            // current maximum, so this case checks that both sizes still land when the new core
            // exceeds the old maximum.
            YYTaskExecutor.getConfig().isDebug(true).setLogger(logger)
                    .setNormalCorePoolSize(core).setNormalMaximumPoolSize(core + 2)
                    .setNormalKeepAliveTime(5, TimeUnit.SECONDS).isColdLoading(false)
                    .setNormalWarningStrategy(strategy).apply();

            assertTrue(ConfigManager.INSTANCE.isDebuggable());
            Logger.info("tag", "hello");
            assertTrue(logger.has("I/tag: hello"));
            assertEquals(core, normal.getCorePoolSize());
            assertEquals(core + 2, normal.getMaximumPoolSize());
            // A keep-alive of 5 given in seconds reads back as 5000 ms.
            assertEquals(5000, normal.getKeepAliveTime(TimeUnit.MILLISECONDS));
            assertFalse(YYTaskExecutor.isColdLoading);
            assertSame(strategy, ThreadMonitor.INSTANCE.getNormalWarningStrategy());
            assertSame(ioStrategy, ThreadMonitor.INSTANCE.getIoWarningStrategy());
            assertEquals(ioCore, io.getCorePoolSize());
            assertEquals(ioMax, io.getMaximumPoolSize());
            assertEquals(ioKeepAlive, io.getKeepAliveTime(TimeUnit.MILLISECONDS));

            // Only openThreadOpt is given here; the debug check below shows that values from the
            // earlier apply carry over.
            YYTaskExecutor.getConfig().openThreadOpt(true).apply();
            assertNotSame(normal, YYTaskExecutor.getNormalThreadPool());
            assertNotSame(io, YYTaskExecutor.getIOThreadPool());
            assertTrue(YYTaskExecutor.getNormalThreadPool().allowsCoreThreadTimeOut());
            assertTrue(ConfigManager.INSTANCE.isDebuggable());
        } finally {
            YYTaskExecutor.getConfig().isDebug(false).isColdLoading(true)
                    .setNormalWarningStrategy(new DefaultWarningStrategy()).apply();
        }
    }
}
