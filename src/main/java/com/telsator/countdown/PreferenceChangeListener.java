package com.telsator.countdown;

import android.preference.Preference;

/**
 * Every preference change is passed to a SettingsSaveTask and accepted straight away, so the
 * stored value updates even if applying it later fails.
 */
final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	private PreferenceChangeListener() {
		super();
	}

	public final boolean onPreferenceChange(Preference preference, Object obj) {
		CountdownManager countdownmanager = CountdownManager.instance;
		String key = preference.getKey();
		new SettingsSaveTask(countdownmanager, key, obj).execute(new Void[0]);
		return true;
	}

	PreferenceChangeListener(byte abyte0) {
		this();
	}
}
