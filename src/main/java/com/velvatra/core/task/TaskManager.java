/*
 * Wraps Runnables in TaskCallback objects and submits them with a priority to one shared
 * TaskExecutor, using the main Looper to decide whether work may run inline on the caller's
 * thread. post, runInBackground and runDelayed always queue, while dispatch without forcing and
 * runIfMainThread queue only when called on the main thread. Submission failures are turned into
 * onError calls on the callback rather than thrown.
 */
package com.velvatra.core.task;

import android.os.Handler;
import android.os.Looper;

import com.velvatra.core.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {

    public static final String TAG = "TaskManager";
    public static volatile TaskManager INSTANCE;

    public static final int PRIORITY_1 = 1;
    public static final int PRIORITY_2 = 2;
    public static final int PRIORITY_3 = 3;
    public static final int PRIORITY_4 = 4;
    public static final int PRIORITY_7 = 7;
    public static final int PRIORITY_8 = 8;
    public static final int PRIORITY_9 = 9;
    public static final int PRIORITY_10 = 10;
    public static final int PRIORITY_12 = 12;
    public static final int PRIORITY_13 = 13;
    public static final int PRIORITY_14 = 14;
    public static final int PRIORITY_16 = 16;
    public static final int PRIORITY_50 = 50;
    public static final int PRIORITY_51 = 51;
    public static final int PRIORITY_52 = 52;

    public final TaskExecutor executor = new TaskExecutor();

    public static TaskManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TaskManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TaskManager();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * A null callback makes a failed submit silent; otherwise the callback hears the exception
     * message through onError.
     */
    public void runTask(final TaskCallback callback, int priority) {
        try {
            this.executor.submit(callback, priority);
        } catch (Throwable t) {
            if (callback != null) {
                callback.onError("unknown error when run, " + t.getMessage());
            }
        }

    }

    public void post(Runnable runnable, int priority) {
        this.dispatch(runnable, priority, true);
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Runs inline only when not forced and already off the main thread.
    public void dispatch(Runnable runnable, int priority, boolean forcePostMainThread) {
        if (forcePostMainThread) {
            this.runDelayed(runnable, 0L, priority);
        } else {
            if (isMainThread()) {
                this.runDelayed(runnable, 0L, priority);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Queues at priority 2 even when the caller is already on a background thread.
     */
    public void runInBackground(Runnable runnable) {
        this.post(runnable, PRIORITY_2);
    }

    /**
     * Same choice as dispatch with forcing off: queued from the main thread, run inline elsewhere.
     */
    public void runIfMainThread(Runnable runnable, int priority) {
        if (isMainThread()) {
            this.post(runnable, priority);
        } else {
            runnable.run();
        }
    }

    /**
     * The delay is a sleep on the worker thread, so a 500 ms delay holds an executor thread for
     * 500 ms before the task runs; an interrupt ends the sleep early and the task still runs.
     */
    public void runDelayed(final Runnable task, final long delayMillis, int priority) {
        if (task == null) {
            return;
        }

        TaskCallback callback = new TaskCallback() {
            @Override
            public void execute() {
                if (delayMillis > 0L) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {}
                }

                Logger.log("t", "thread-" + TaskManager.this.getExecutor());
                task.run();
            }

        };
        // Creation time in seconds.
        callback.timestamp = (int) (System.currentTimeMillis() / 1000L);
        this.runTask(callback, priority);
    }

    /**
     * The executor field is assigned at construction, so the shared TaskExecutor service is
     * returned; the fallback builds a fresh four-thread pool on each call.
     */
    public ExecutorService getExecutor() {
        ExecutorService defaultExecutor;
        if (this.executor != null) {
            defaultExecutor = this.executor.getExecutorService();
        } else {
            defaultExecutor = Executors.newFixedThreadPool(4);
        }

        return defaultExecutor;
    }

    /**
     * Skips the executor and priority entirely, posting through a new main-Looper Handler on each
     * call.
     */
    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Submits through the singleton rather than this instance, and forwards submit errors only
     * when the runnable is a ReportingRunnable; a null runnable is ignored.
     */
    public void runWithCallback(final Runnable runnable, int priority) {
        if (runnable != null) {
            getInstance().runTask(new TaskCallback() {
                @Override
                public void onError(String msg) {
                    if (runnable != null && runnable instanceof ReportingRunnable) {
                        ((ReportingRunnable) runnable).onError(msg);
                    }

                }

                @Override
                public void execute() {
                    if (runnable != null) {
                        runnable.run();
                    }
                }

            }, priority);
        }
    }

    public final void logError(String error) {
        Logger.log(TAG, error);
    }

    public Handler getHandler(int priority) {
        return this.executor.getHandler(priority);
    }
}
