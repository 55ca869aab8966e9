package com.yy.mobile.util.taskexecutor;

public class RuntimeCompat {
    /**
     * The number of processors; the pool sizes are derived from it.
     */
    public static int calculateBestThreadCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
