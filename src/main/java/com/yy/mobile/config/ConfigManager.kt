package com.yy.mobile.config

/**
 * Global settings of the task executor, set through BasicConfigBuilder.
 */
object ConfigManager {
    /**
     * Debug builds record submit-time stack traces, log them in warnings and rethrow uncaught task
     * errors.
     */
    @Volatile
    var isDebuggable: Boolean = false
}
