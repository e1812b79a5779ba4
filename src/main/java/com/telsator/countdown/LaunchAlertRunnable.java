package com.telsator.countdown;

import android.content.Context;
import android.content.Intent;

final class LaunchAlertRunnable implements Runnable {
	public LaunchAlertRunnable(AlarmReceiver alarmreceiver, Context context) {
		receiver = alarmreceiver;
		this.context = context;
	}

	public final void run() {
		// The proximity lock and sensor listener are released before the alert activity opens.
		WakeLockManager.releaseProximityLock();
		if(receiver.sensorManager != null) {
			receiver.sensorManager.unregisterListener(receiver.sensorListener);
		}
		Intent intent = new Intent();
		intent.setClass(context, CountdownAlert.class);
		// The flags are NEW_TASK, which is needed to start from a non-activity Context, then
		// CLEAR_TOP and SINGLE_TOP.
		intent.addFlags(0x10000000);
		intent.addFlags(0x4000000);
		intent.addFlags(0x20000000);
		intent.setAction("android.intent.action.MAIN");
		context.startActivity(intent);
	}

	final AlarmReceiver receiver;
	private Context context;
}
