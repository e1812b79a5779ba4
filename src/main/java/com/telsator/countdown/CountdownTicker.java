/*
 * Performs one countdown tick. It measures the time left until dueTime, shuts the service down
 * once time is up or the timer stopped, refreshes the notification and overlay text while visible,
 * and triggers milestones at fixed windows before the end.
 */
package com.telsator.countdown;

import com.crash.reporting.ErrorReporter;

final class CountdownTicker implements Runnable {
    final CountdownService service;

    CountdownTicker(CountdownService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        long currentTimeMillis = TimerState.dueTime - System.currentTimeMillis();
        // Less than 40 ms left counts as finished.
        if (CountdownService.stopped || !Settings.running || currentTimeMillis < 40) {
            this.service.shutdown();
            return;
        }
        if (Settings.screenOn || Settings.updateRate == 60000) {
            // After the service was active or the screen has just turned on, the cached
            // notification is dropped and the views rebuilt, so the next post starts fresh.
            if (this.service.active || Settings.screenTurnedOn) {
                CountdownNotification.getInstance().notification = null;
                CountdownNotification.getInstance().setupViews();
                this.service.active = false;
                Settings.screenTurnedOn = false;
                ErrorReporter.setKey("screen_just_turned_on", false);
            }
            // +500 rounds to the nearest second: 59600 ms becomes 60100 and shows "01:00". At the
            // minute rate, 1000 is subtracted before formatRemaining adds its minute.
            this.service.overlayMessage = this.service.countdownNotification.formatRemaining((Settings.updateRate == 60000 ? -1000 : 500) + currentTimeMillis);
            if (!(this.service.overlayText == null || this.service.overlayMessage == null)) {
                this.service.overlayText.setText(this.service.overlayMessage);
            }
        }
        if (!this.service.dueReached) {
            // Marked at most once, while strictly between 100 and 200 seconds remain.
            if (currentTimeMillis > 100000 && currentTimeMillis < 200000) {
                this.service.markDueReached();
            }
        }
        // Alarm player setup is scheduled while between 1 and 5 seconds remain; the initScheduled
        // flag keeps later ticks from scheduling it again.
        if (currentTimeMillis > 1000 && !AlarmSoundPlayer.getInstance().initScheduled && currentTimeMillis < 5000) {
            AlarmSoundPlayer.getInstance().scheduleInit();
        }
    }
}
