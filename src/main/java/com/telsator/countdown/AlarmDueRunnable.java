package com.telsator.countdown;

import com.telsator.sound.SoundHandler;

/**
 * Runs at the due moment while the phone lies face down or in a pocket: the alarm sounds without
 * opening the alert screen, which the receiver's alarmTask opens later.
 */
final class AlarmDueRunnable implements Runnable {
	AlarmDueRunnable(AlarmReceiver alarmReceiver) {
		receiver = alarmReceiver;
	}

	/**
	 * Nothing is posted once the receiver's alarm is no longer active, so a late run stays silent.
	 */
	public final void run() {
		if (receiver.alarmActive) {
			SoundHandler.post(new AlarmStopRunnable(receiver));
		}
	}

	final AlarmReceiver receiver;
}
