/*
 * Saves the running countdown from TimerState into the manager's preferences in one commit: due
 * time, total time, interval, total-time text, alert text and snooze count; then tags crash
 * reports with the total-time text.
 */
package com.telsator.countdown;

import android.content.SharedPreferences;

import com.crash.reporting.ErrorReporter;

@SuppressWarnings("deprecation")
final class SavePrefsRunnable implements Runnable {
	SavePrefsRunnable(CountdownManager countdownManager) {
		owner = countdownManager;
	}

	public final void run() {
		// owner.prefs must be set before run; all six values go through one editor so they are
		// committed together.
		SharedPreferences.Editor editor = owner.prefs.edit();
		editor.putLong(CounterKey.due.name(), TimerState.dueTime);
		editor.putLong(CounterKey.total_time.name(), TimerState.totalTime);
		editor.putLong(CounterKey.interval.name(), TimerState.interval);
		editor.putString(PrefKey.total_time_string.name(), TimerState.totalTimeString);
		editor.putString(PrefKey.alert_text.name(), TimerState.alertText);
		editor.putInt(PrefKey.num_snoozes.name(), TimerState.snoozeCount);
		editor.commit();
		ErrorReporter.setKey("total_time", TimerState.totalTimeString);
	}

	final CountdownManager owner;
}
