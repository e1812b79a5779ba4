package com.telsator.sound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main looper: now, a moment later, or not at all once cancelled.
 */
public final class MainThreadRunner {

	/** How long runLater waits, so that a quick return (e.g. onResume) can still cancel the task. */
	private static final long LATER_DELAY = 1000;

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Runs the task at once on the main thread, or posts it ahead of the queue from another thread. */
	public static void runNow(Runnable runnable) {
		// On the main thread the task runs inline, before runNow returns. From any other thread it
		// is only queued.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			// At the front of the queue, ahead of messages already posted.
			handler.postAtFrontOfQueue(runnable);
		}
	}

	public static void runLater(Runnable runnable) {
		handler.postDelayed(runnable, LATER_DELAY);
	}

	public static void cancel(Runnable runnable) {
		// Removes every pending post of this same Runnable instance. A run already in progress is
		// not stopped.
		handler.removeCallbacks(runnable);
	}
}
