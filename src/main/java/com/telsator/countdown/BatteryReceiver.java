package com.telsator.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the battery level and charging state in Settings up to date.
 */
final class BatteryReceiver extends BroadcastReceiver {
	final CountdownApplication app;

	BatteryReceiver(CountdownApplication application) {
		this.app = application;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Every broadcast it gets, whatever its action, refreshes the stored level. The intent
		// itself is not read here.
		app.updateBatteryLevel();
	}
}
