package com.telsator.countdown;

import com.telsator.sound.MainThreadRunner;

import java.util.TimerTask;

final class ServiceStopTimerTask extends TimerTask {
    final CountdownService service;
    private final CountdownTicker countdownTask;

    ServiceStopTimerTask(CountdownService service, CountdownTicker countdownTask) {
        this.service = service;
        this.countdownTask = countdownTask;
    }

    @Override
    public final void run() {
        if (this.countdownTask != null) {
            MainThreadRunner.runNow(this.countdownTask);
        }
    }
}
