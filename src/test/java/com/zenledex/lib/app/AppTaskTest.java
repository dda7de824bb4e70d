/*
 * Robolectric tests for the background helpers: a handler thread that refuses work once destroyed,
 * a delayed task that can be cancelled, a loading task that runs off the main thread, and an
 * activity's Bluetooth check on a device without Bluetooth. Every wait uses a future or a latch
 * with a timeout, so a broken helper fails the test instead of hanging it.
 */
package com.zenledex.lib.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class AppTaskTest {

    @Test
    public void backgroundHandlerRunsOnItsOwnThreadUntilDestroyed() throws Exception {
        BackgroundHandler handler = new BackgroundHandler();
        CompletableFuture<String> thread = new CompletableFuture<>();
        // The runnable reports the name of the thread it ran on, and that name must show the
        // handler's own thread.
        assertTrue(handler.post(() -> thread.complete(Thread.currentThread().getName())));
        assertTrue(thread.get(5, SECONDS).startsWith("BackgroundHandlerThread"));

        handler.destroy();
        // After destroy, posting is refused, and the join waits up to five seconds for the looper
        // thread to end.
        assertFalse(handler.post(() -> { }));
        handler.getLooper().getThread().join(5000);
        assertFalse(handler.getLooper().getThread().isAlive());
    }

    @Test
    public void delayedTaskRunsAfterItsDelayUnlessCancelled() throws Exception {
        AtomicBoolean cancelledRan = new AtomicBoolean();
        DelayedTask cancelled = new DelayedTask(() -> cancelledRan.set(true));
        // The task is cancelled well before its 100 ms delay. cancelledRan is checked only after
        // the second task's 300 ms wait, which gives the first task time to run if cancel had
        // failed.
        cancelled.execute(100);
        cancelled.cancel();

        long start = System.nanoTime();
        CountDownLatch ran = new CountDownLatch(1);
        new DelayedTask(ran::countDown).execute(300);
        assertTrue(ran.await(5, SECONDS));
        // More than 250,000,000 ns (250 ms) must have passed, which leaves 50 ms of slack below
        // the 300 ms delay for timer coarseness.
        assertTrue(System.nanoTime() - start > 250_000_000L);
        assertFalse(cancelledRan.get());
    }

    /**
     * Smallest activity subclass that can be built; it asks for no permissions.
     */
    public static class BareActivity extends ZenledexActivity {
        @Override
        public String[] getRequirePermissions() {
            return new String[0];
        }
    }

    @Test
    public void bluetoothIsOffOnADeviceWithoutIt() {
        // With no adapter reported, isBluetoothEnabled must answer false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(Robolectric.buildActivity(BareActivity.class).get().isBluetoothEnabled());
    }

    @Test
    public void loadingTaskRunsItsRunnableInTheBackground() throws Exception {
        CompletableFuture<Thread> thread = new CompletableFuture<>();
        new LoadingTask(() -> thread.complete(Thread.currentThread())).execute();
        // assertNotSame compares identity, so the runnable's thread must be a different object
        // from the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), thread.get(5, SECONDS));
    }
}
