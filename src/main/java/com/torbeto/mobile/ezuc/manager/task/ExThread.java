package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * terminate() only sets the flag and does not interrupt. Subclasses must poll isTerminate()
 * themselves.
 */
public abstract class ExThread extends Thread {

	private AtomicBoolean mTerminated;
	protected Context mCtx;
	
	public ExThread(Context ctx, String name) {
		super(name);
		// Keeps the application context rather than the caller's.
		mCtx = ctx.getApplicationContext();
		mTerminated = new AtomicBoolean(false);
	}

	public void terminate() {
		mTerminated.set(true);
	}
	
	protected boolean isTerminate() {
		return (mTerminated.get());
	}
}
