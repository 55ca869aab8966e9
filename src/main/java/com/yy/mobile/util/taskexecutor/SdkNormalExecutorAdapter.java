/*
 * Limits how many tasks are handed to YYTaskExecutor at once. execute wraps each command in a
 * ProtoRunnable and appends it to a first-in first-out list. executeNext dispatches the head of
 * the list while fewer than mMaxConcurrencyTasks are active. When its command returns or throws,
 * each ProtoRunnable calls onTaskFinished, which lowers the active count and dispatches the next
 * waiting task. The list and the count are guarded by the adapter's monitor, while the dispatch
 * itself happens outside it.
 */
package com.yy.mobile.util.taskexecutor;

import com.yy.mobile.config.ConfigManager;
import com.yy.mobile.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SdkNormalExecutorAdapter implements Executor {

    private static final int MAX_CONCURRENCY_TASKS = 5;
    private int mMaxConcurrencyTasks;
    private volatile int mCurrentActiveTasks = 0;
    private ArrayList<ProtoRunnable> mRunnablesToPost = new ArrayList<ProtoRunnable>();
    private String mSdkDes;


    public SdkNormalExecutorAdapter(int mMaxConcurrencyTasks, String mSdkDes) {
        this.mMaxConcurrencyTasks = mMaxConcurrencyTasks;
        this.mSdkDes = mSdkDes;
        // Zero or negative limits fall back to 5.
        if (this.mMaxConcurrencyTasks <= 0) {
            this.mMaxConcurrencyTasks = MAX_CONCURRENCY_TASKS;
        }
        if (StringUtils.isEmpty(this.mSdkDes)) {
            this.mSdkDes = "SdkNormalExecutorAdapter";
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (this) {
            mRunnablesToPost.add(new ProtoRunnable(command));
        }
        executeNext();
    }

    private void onTaskFinished(ProtoRunnable runnableFinished) {
        synchronized (this) {
            --mCurrentActiveTasks;
        }
        executeNext();
    }

    private void executeNext() {
        ProtoRunnable myRunnable = null;
        synchronized (this) {
            // Example: with a limit of 2 and three execute calls, the first two tasks are
            // dispatched and the count reaches 2. The third waits in the list until a finished
            // task's onTaskFinished drops the count to 1 and calls this again.
            if (mCurrentActiveTasks < mMaxConcurrencyTasks) {
                if (mRunnablesToPost.size() > 0) {
                    // run first task
                    myRunnable = mRunnablesToPost.get(0);
                    mRunnablesToPost.remove(0);
                    if (myRunnable != null) {
                        mCurrentActiveTasks++;
                    }
                }

            }
        }
        //这里实际执行交给 YYTaskExecutor
        if (myRunnable != null) {
            YYTaskExecutor.execute(myRunnable);
        }

    }

    private class ProtoRunnable implements Runnable {
        private Runnable mRunnable;

        public ProtoRunnable(Runnable mRunnable) {
            this.mRunnable = mRunnable;
        }

        @Override
        public void run() {
            try {
                if (mRunnable != null) {
                    mRunnable.run();
                }

                // Frees the slot before the debug log, so the next waiting task is dispatched
                // without waiting for logging.
                onTaskFinished(this);
                if (ConfigManager.INSTANCE.isDebuggable() && mRunnable != null) {
                    synchronized (SdkNormalExecutorAdapter.this) {
                        Logger.info(mSdkDes, "onTaskFinished:" + mRunnable + "  RunnablesToPost:" + mRunnablesToPost.size());
                    }
                }
            }catch (Throwable throwable){
                // Frees the slot when the command throws, logs the failure and then rethrows the
                // same Throwable on the running thread.
                onTaskFinished(this);
                Logger.info(mSdkDes, "onTaskFinished:" + mRunnable + " error:" + throwable);
                throw throwable;
            }
        }
    }
}
