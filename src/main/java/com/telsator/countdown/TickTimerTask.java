package com.telsator.countdown;

import com.telsator.sound.MainThreadRunner;

import java.util.TimerTask;

/**
 * Runs the service's ticker on the main thread, once at the start or at each update.
 */
final class TickTimerTask extends TimerTask {
    final CountdownService service;
    private final CountdownTicker countdownTask;

    TickTimerTask(CountdownService service, CountdownTicker countdownTask) {
        this.service = service;
        this.countdownTask = countdownTask;
    }

    @Override
    public final void run() {
        // A null ticker makes each run do nothing. From the Timer's thread, runNow posts the tick
        // to the front of the main queue.
        if (this.countdownTask != null) {
            MainThreadRunner.runNow(this.countdownTask);
        }
    }
}
