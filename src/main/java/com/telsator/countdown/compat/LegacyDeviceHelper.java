package com.telsator.countdown.compat;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether an old device needs the legacy mode: 1 when it has no proximity sensor, else 0.
 */
public final class LegacyDeviceHelper
{
	/**
	 * Created when the class loads, so getInstance always returns the same object.
	 */
	private static final LegacyDeviceHelper instance = new LegacyDeviceHelper();

	public static LegacyDeviceHelper getInstance()
	{
		return instance;
	}

	public int detect(Context context)
	{
		// Returns 0 with a proximity sensor and 1 without it. No other value occurs.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY) ? 0 : 1;
	}
}
