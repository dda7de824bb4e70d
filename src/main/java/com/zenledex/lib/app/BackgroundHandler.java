/*
 * Handler whose callbacks run on a new HandlerThread started for each instance; destroy() drops
 * pending work and quits that looper, which ends the thread.
 */
package com.zenledex.lib.app;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandler extends Handler {
    private static int threadId = 0;

    private static final HandlerThread newHandlerThread() {
        // The counter cycles 1 to 9999, so after 9999 threads the names repeat.
        if (++threadId >= 10000) {
            threadId = 1;
        }
        HandlerThread scheduler = new HandlerThread("BackgroundHandlerThread" + threadId);
        scheduler.start();
        return scheduler;
    }

    public BackgroundHandler() {
        super(newHandlerThread().getLooper());
    }

    public final void destroy() {
        removeCallbacksAndMessages(null);
        getLooper().quit();
    }
}
