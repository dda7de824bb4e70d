/*
 * Runs a Runnable on a newly created Thread per call; run and execute behave alike.
 */
package com.zenledex.lib.app;

public class BackgroundTask  {
	
	private Runnable mRunnable;
    
	public BackgroundTask(Runnable runnable) {
        this.mRunnable = runnable;
    }

	/**
	 * Each call starts another thread, so repeated calls run the stored runnable concurrently; a
	 * null runnable does nothing.
	 */
	public void run() {
		if (this.mRunnable != null) {
			new Thread(this.mRunnable).start();
		}
	}

	public void execute() {
		if (this.mRunnable != null) {
			new Thread(this.mRunnable).start();
		}
	}
	
	public static void run(Runnable runnable) {
		new Thread(runnable).start();
	}
	
	public static void execute(Runnable runnable) {
		new Thread(runnable).start();
	}
    
}
