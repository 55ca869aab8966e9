/*
 * Collects optional settings for the debug flag, logger, thread optimisation, cold loading, the
 * Normal and IO task pools and their warning strategies, then writes them into global objects in
 * one apply call. Setters only store a value and return the builder for chaining, so nothing takes
 * effect until apply runs. apply changes only the settings that were given. It sets pool sizes in
 * a fixed order so that both raising and lowering limits are accepted by the pools.
 */
package com.yy.mobile.config

import com.yy.mobile.util.taskexecutor.ILogger
import com.yy.mobile.util.taskexecutor.IWarningStrategy
import com.yy.mobile.util.taskexecutor.Logger
import com.yy.mobile.util.taskexecutor.ThreadMonitor
import com.yy.mobile.util.taskexecutor.YYTaskExecutor
import java.util.concurrent.TimeUnit

class BasicConfigBuilder {
    /**
     * Every field starts null to mean "not set". apply skips null fields, so an option that is
     * never set leaves the matching global value unchanged.
     */
    private var isDebug: Boolean? = null
    private var logger: ILogger? = null
    private var normalWarningStrategy: IWarningStrategy? = null
    private var ioWarningStrategy: IWarningStrategy? = null
    private var normalCorePoolSize: Int? = null
    private var normalMaximumPoolSize: Int? = null
    private var normalKeepAliveTime: Long? = null
    private var normalKeepAliveTimeUnit: TimeUnit? = null
    private var ioCorePoolSize: Int? = null
    private var ioMaximumPoolSize: Int? = null
    private var ioKeepAliveTime: Long? = null
    private var ioKeepAliveTimeUnit: TimeUnit? = null
    private var isColdLoading: Boolean? = null
    private var isOpenThreadOpt: Boolean? = null

    fun isDebug(isDebug: Boolean): BasicConfigBuilder {
        this.isDebug = isDebug
        return this
    }

    fun setLogger(logger: ILogger): BasicConfigBuilder {
        this.logger = logger
        return this
    }

    fun openThreadOpt(isOpenThreadOpt: Boolean): BasicConfigBuilder {
        this.isOpenThreadOpt = isOpenThreadOpt
        return this
    }

    fun setNormalWarningStrategy(warningStrategy: IWarningStrategy): BasicConfigBuilder {
        this.normalWarningStrategy = warningStrategy
        return this
    }

    fun setIoWarningStrategy(warningStrategy: IWarningStrategy): BasicConfigBuilder {
        this.ioWarningStrategy = warningStrategy
        return this
    }

    fun setNormalCorePoolSize(corePoolSize: Int): BasicConfigBuilder {
        this.normalCorePoolSize = corePoolSize
        return this
    }

    fun setNormalMaximumPoolSize(maximumPoolSize: Int): BasicConfigBuilder {
        this.normalMaximumPoolSize = maximumPoolSize
        return this
    }

    /**
     * Time and unit are stored together, so apply's check that both are non-null passes whenever
     * this setter was called.
     */
    fun setNormalKeepAliveTime(time: Long, timeUnit: TimeUnit): BasicConfigBuilder {
        this.normalKeepAliveTime = time
        this.normalKeepAliveTimeUnit = timeUnit
        return this
    }

    fun setIoCorePoolSize(corePoolSize: Int): BasicConfigBuilder {
        this.ioCorePoolSize = corePoolSize
        return this
    }

    fun setIoMaximumPoolSize(maximumPoolSize: Int): BasicConfigBuilder {
        this.ioMaximumPoolSize = maximumPoolSize
        return this
    }

    fun setIoKeepAliveTime(time: Long, timeUnit: TimeUnit): BasicConfigBuilder {
        this.ioKeepAliveTime = time
        this.ioKeepAliveTimeUnit = timeUnit
        return this
    }

    fun isColdLoading(isColdLoading: Boolean): BasicConfigBuilder {
        this.isColdLoading = isColdLoading
        return this
    }
    
    /**
     * Fields are never cleared, so calling apply again writes the same values once more.
     */
    fun apply() {
        if (isDebug != null) ConfigManager.isDebuggable = isDebug!!
        if (logger != null) Logger.setLogger(logger!!)
        // Only a true value calls optThreadPool; false behaves like an unset value and changes
        // nothing.
        if (isOpenThreadOpt != null && isOpenThreadOpt!!) YYTaskExecutor.optThreadPool()
        // JDK 9+ pools refuse a core size above the maximum, so a maximum that grows is set first.
        if (normalMaximumPoolSize != null && normalMaximumPoolSize!! > YYTaskExecutor.getNormalThreadPool().maximumPoolSize) YYTaskExecutor.getNormalThreadPool().setMaximumPoolSize(normalMaximumPoolSize!!)
        if (ioMaximumPoolSize != null && ioMaximumPoolSize!! > YYTaskExecutor.getIOThreadPool().maximumPoolSize) YYTaskExecutor.getIOThreadPool().setMaximumPoolSize(ioMaximumPoolSize!!)
        //normal configure
        if (normalKeepAliveTime != null && normalKeepAliveTimeUnit != null) YYTaskExecutor.getNormalThreadPool().setKeepAliveTime(normalKeepAliveTime!!, normalKeepAliveTimeUnit!!)
        // Core is set between the two maximum writes. Example: a pool with core 4 and max 8 is
        // given core 2 and max 3. The raise above is skipped because 3 is not over 8, core drops
        // to 2, then max becomes 3. Setting max 3 first would be refused while core is still 4.
        if (normalCorePoolSize != null) YYTaskExecutor.getNormalThreadPool().setCorePoolSize(normalCorePoolSize!!)
        // This second write covers a maximum that shrinks or stays equal, which the raise above
        // skipped.
        if (normalMaximumPoolSize != null) YYTaskExecutor.getNormalThreadPool().setMaximumPoolSize(normalMaximumPoolSize!!)
        //io configure
        if (ioKeepAliveTime != null && ioKeepAliveTimeUnit != null) YYTaskExecutor.getIOThreadPool().setKeepAliveTime(ioKeepAliveTime!!, ioKeepAliveTimeUnit!!)
        // The IO pool follows the same order as the Normal pool: raise the maximum, set the core,
        // then set the maximum.
        if (ioCorePoolSize != null) YYTaskExecutor.getIOThreadPool().setCorePoolSize(ioCorePoolSize!!)
        if (ioMaximumPoolSize != null) YYTaskExecutor.getIOThreadPool().setMaximumPoolSize(ioMaximumPoolSize!!)

        if (isColdLoading != null) YYTaskExecutor.isColdLoading = isColdLoading!!

        // This replaces ThreadMonitor's shared instance, so the new strategy receives every later
        // monitor call for that pool.
        if (normalWarningStrategy != null) ThreadMonitor.normalWarningStrategy = normalWarningStrategy!!
        if (ioWarningStrategy != null) ThreadMonitor.ioWarningStrategy = ioWarningStrategy!!
    }

}
