package com.telsator.countdown;

import android.preference.Preference;

/**
 * Every preference change is passed to a SettingsSaveTask and accepted straight away, so the
 * stored value updates even if applying it later fails.
 */
final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	PreferenceChangeListener() {
		super();
	}

	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		new SettingsSaveTask(CountdownManager.instance, preference.getKey(), newValue).execute();
		return true;
	}
}
