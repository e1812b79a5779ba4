package com.telsator.countdown;

import com.telsator.sound.StringResources;

/**
 * Posted when the countdown ends. It shows a long toast, redraws the digits with the interval, and
 * clears the alert-in-front flag.
 */
final class AlarmEndedRunnable implements Runnable {
	AlarmEndedRunnable(AlarmReceiver alarmReceiver) {
		receiver = alarmReceiver;
	}

	public final void run() {
		CountdownManager.showToast(StringResources.getCachedString(R.string.toast_countdown_ended), 1);
		CountdownManager.updateDigitCells(TimerState.interval);
		Settings.setAlertInFront(false);
	}

	final AlarmReceiver receiver;
}
