/*
 * Ends the proximity-sensor phase and brings up the alert: it releases the proximity wake lock,
 * unregisters the receiver's sensor listener when a sensor manager exists, then starts
 * CountdownAlert.
 */
package com.telsator.countdown;

import android.content.Context;
import android.content.Intent;

final class LaunchAlertRunnable implements Runnable {
	public LaunchAlertRunnable(AlarmReceiver alarmReceiver, Context context) {
		receiver = alarmReceiver;
		this.context = context;
	}

	public final void run() {
		WakeLockManager.releaseProximityLock();
		if(receiver.sensorManager != null) {
			receiver.sensorManager.unregisterListener(receiver.sensorListener);
		}
		Intent intent = new Intent();
		intent.setClass(context, CountdownAlert.class);
		// NEW_TASK is needed to start from a non-activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// CLEAR_TOP with SINGLE_TOP reuses a CountdownAlert already at the top of its task,
		// delivering the intent to its onNewIntent instead of stacking a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_MAIN);
		context.startActivity(intent);
	}

	final AlarmReceiver receiver;
	private Context context;
}
