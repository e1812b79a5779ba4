/*
 * Header-based settings activity whose headers come from an XML resource. isValidFragment accepts
 * only CountdownPreferenceFragment, so headers can open that class alone. onStart also applies the
 * volume stream and starts analytics tracking, which onStop ends.
 */
package com.telsator.countdown.pref;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.telsator.countdown.R;
import com.telsator.countdown.Settings;

import java.util.List;

/**
 * Honeycomb preferences layout.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EditPreferencesHC extends PreferenceActivity
{
	private static final String TAG = EditPreferencesHC.class.getName();

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.prefs_head, target);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		setVolumeControlStream(Settings.volumeStream);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop();
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Compares the exact full class name, so renaming or moving the fragment class makes every
		// header fragment rejected.
		return "com.telsator.countdown.pref.CountdownPreferenceFragment".equals(fragmentName);
	}
}
