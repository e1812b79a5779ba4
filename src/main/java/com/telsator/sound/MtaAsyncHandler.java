/*
 * Runs posted Runnables one at a time, in posting order, on a single background HandlerThread
 * started when the class loads, with delayed posts and removal from its queue.
 */
package com.telsator.sound;

import android.os.Handler;
import android.os.HandlerThread;

public final class MtaAsyncHandler {
	
	private static final HandlerThread thread = new HandlerThread("MTAsyncHandler");
	private static final Handler handler;
	
	static {
		thread.start();
		handler = new Handler(thread.getLooper()); 
	}
	
	public static void post(Runnable runnable) {
		handler.post(runnable);
	}
	
	public static void postDelayed(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	public static void removeCallbacks(Runnable runnable) {
		handler.removeCallbacks(runnable);		
	}
	
	public static void removeAllCallbacks() {
		// A null token matches every pending callback and message, emptying the queue.
		handler.removeCallbacksAndMessages(null);
	}
}
