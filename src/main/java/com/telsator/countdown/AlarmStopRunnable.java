/*
 * Runnable that, when run, restores sound through the shared AlarmSoundPlayer instance; the stored
 * receiver is not used by run.
 */
package com.telsator.countdown;

final class AlarmStopRunnable implements Runnable {
	AlarmStopRunnable(AlarmReceiver alarmReceiver) {
		receiver = alarmReceiver;
	}

	public final void run() {
		AlarmSoundPlayer.getInstance().restoreSound();
	}

	final AlarmReceiver receiver;
}
