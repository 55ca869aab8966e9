package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that keeps a name, shown by toString.
 */
public class HandlerEx extends Handler {
    private final String mName;

    public HandlerEx(String name, Looper looper) {
        super(looper);
        mName = name;
    }

    @Override
    public String toString() {
        return "HandlerEx{" + mName + "}";
    }
}
