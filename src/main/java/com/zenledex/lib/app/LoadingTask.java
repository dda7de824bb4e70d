/*
 * Runs an optional Runnable on a background thread through AsyncTask. The Runnable can be set in
 * the constructor or with setRunnable before execute; if none is set, the task does nothing.
 */
package com.zenledex.lib.app;

import android.os.AsyncTask;
import android.os.Build;

public class LoadingTask extends AsyncTask<Void, Void, Void> {

    protected Runnable mRunnable;

    public LoadingTask() {
        mRunnable = null;
    }

    public LoadingTask(Runnable r) {
        mRunnable = r;
    }

    public void setRunnable(Runnable r) {
        mRunnable = r;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reads the field once into a local, so a setRunnable call from another thread cannot null
        // it between the check and run.
        Runnable runnable = mRunnable;
        if (runnable != null) {
            runnable.run();
        }
        return null;
    }

    public void execute() {
        // From API 11 on, use the thread pool so tasks run in parallel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            super.execute();
        }
    }
}
