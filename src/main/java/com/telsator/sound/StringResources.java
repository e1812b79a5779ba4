package com.telsator.sound;

import android.util.SparseArray;

import com.telsator.countdown.CountdownApplication;

public final class StringResources {
	
	/**
	 * Keyed by resource id; it never clears, so a string stays cached even after the locale
	 * changes.
	 */
	private static SparseArray<String> cache = new SparseArray<String>();
	
	/** Loads string from resources (only once returns from cache). */
	public static synchronized String getCachedString(int r) {
		if(cache.get(r) != null) {
			return cache.get(r);
		} else {
			cache.put(r, CountdownApplication.getInstance().getResources().getString(r));
			return cache.get(r);
		}
	}

	/** Loads string from resources (every call, without cache). */
	public static String getString(int r) {
		return CountdownApplication.getInstance().getResources().getString(r);
	}
	
	public static String getFormattedString(int r, int value) {
		// The cached string must hold one integer placeholder, filled here with value.
		return String.format(getCachedString(r), value);
	}	
}
