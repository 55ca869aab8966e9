package com.yy.mobile.util.taskexecutor;

/**
 * Receives the executor's log lines once set through Logger.setLogger.
 */
public interface ILogger {
    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);
}
