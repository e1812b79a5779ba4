/*
 * Gives audio work its own background HandlerThread, separate from MtaAsyncHandler's, started at
 * class load. Its looper runs posted and delayed Runnables one after another. Removal calls affect
 * only tasks still waiting in the queue.
 */
package com.telsator.sound;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Specific audio operations handler using separate Looper (thread)
 * This assure the audio functions executed in order.
 */
public final class SoundHandler {

    private static final HandlerThread thread = new HandlerThread("MySoundHandler");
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

    public static void removeAllCallbacks() {
        // A null token matches every pending callback and message, clearing the whole queue.
        handler.removeCallbacksAndMessages(null);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
