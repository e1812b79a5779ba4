package com.telsator.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps Settings in step with the screen turning on, off and being unlocked.
 */
final class ScreenReceiver extends BroadcastReceiver {
	final CountdownApplication app;

	ScreenReceiver(CountdownApplication application) {
		this.app = application;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Every action other than screen-off counts as the screen being on.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Settings.screenOn = false;
			Settings.screenOff = true;
		} else {
			// The ticker rebuilds the notification on the next tick after the screen comes back.
			Settings.screenTurnedOn = !Settings.screenOn;
			Settings.screenOn = true;
			Settings.screenOff = false;
		}
	}
}
