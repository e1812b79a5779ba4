/*
 * Builds a single-screen settings activity by inflating six preference XML resources into one
 * hierarchy. It then binds the preferences through CountdownManager and attaches click handlers to
 * preferences looked up by key. The click listeners keep a reference to this activity and pass it
 * to the CountdownManager singleton. onStart and onStop pair the analytics start and stop calls.
 */
package com.telsator.countdown.pref;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.google.analytics.tracking.android.EasyTracker;
import com.telsator.countdown.CountdownManager;
import com.telsator.countdown.R;
import com.telsator.countdown.Settings;
import com.telsator.countdown.TimerState;

/**
 * Edit countdown preferences.
 */

@SuppressWarnings("deprecation")
public class EditPreferences extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each call appends to the same screen, so preferences appear in this order and every key
        // looked up below is searched across all six resources.
        addPreferencesFromResource(R.xml.pref_sound);
        addPreferencesFromResource(R.xml.pref_pre_alarm);
        addPreferencesFromResource(R.xml.pref_visual);
        addPreferencesFromResource(R.xml.pref_widget_notif);
        addPreferencesFromResource(R.xml.pref_tweak);
        addPreferencesFromResource(R.xml.pref_beta);

        // Hardware volume keys on this screen adjust Settings.volumeStream rather than the default
        // stream.
        setVolumeControlStream(Settings.volumeStream);

        //  Bind all the preferences to the general preference binding
        CountdownManager.getInstance().bindPreferences(getPreferenceManager());

        // Report problems
        Preference problemPref = findPreference("report_problem");
        problemPref.setOnPreferenceClickListener(new ReportProblemActivityListener(this));

        // goto_play only appears for Beta users of level 5 and above
        if (TimerState.betaLevel < 5)
        {
            // With betaLevel 4 the entry is removed from its category; at 5 or above it stays
            // visible.
            Preference gotoPlay = findPreference("goto_play");
            PreferenceCategory betaCat = (PreferenceCategory)findPreference("pref_beta");
            betaCat.removePreference(gotoPlay);
        }

        // Share the app
        Preference shareApp = findPreference("share_app");
        shareApp.setOnPreferenceClickListener(new ShareAppActivityListener(this));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop, so tracking covers the time the activity is started.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop();
    }
}
