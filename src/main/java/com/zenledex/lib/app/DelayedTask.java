package com.zenledex.lib.app;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask extends TimerTask {
	
	private Timer mTimer;
	
	private boolean mTriggered;
	
	private Runnable mRunnable;
    
    public DelayedTask(Runnable runnable) {
        this.mRunnable = runnable;
        this.mTriggered = false;
    }
    
	@Override
	public void run() {
		// local copy, since cancel() may clear the field concurrently
		Runnable runnable = this.mRunnable;
		if (runnable != null) {
			runnable.run();
		}
		// The task runs once, so its timer's thread ends with it.
		Timer timer = this.mTimer;
		if (timer != null) {
			timer.cancel();
		}
	}
	
	public void execute(long delay) {
		// A TimerTask can be scheduled only once, so later calls are ignored.
		if (!mTriggered) {
			mTimer = new Timer();
			mTimer.schedule(this, delay);
			mTriggered = true;
		}
	}
	
	@Override
	public boolean cancel() {
		// Cleared first, so a run that has not yet read the field does nothing.
		this.mRunnable = null;
		Timer timer = this.mTimer;
		if (timer != null) {
			timer.cancel();
		}
		return super.cancel();
	}
    
}
