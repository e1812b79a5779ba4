package com.telsator.countdown;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The app's CountdownApplication on the Robolectric host. A device always holds the sticky battery
 * broadcast that CountdownApplication reads at start; Robolectric has no battery, so this one sends
 * it (half full, on USB) before the app starts. Named in robolectric.properties.
 */
public class HostApplication extends CountdownApplication {

	@Override
	public void onCreate() {
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// The broadcast goes out before super.onCreate() so that the battery read during start
		// finds it already held.
		super.onCreate();
	}
}
