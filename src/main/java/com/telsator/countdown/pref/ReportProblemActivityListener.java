/*
 * Click handler for the report-problem preference that passes its owning EditPreferences activity
 * to CountdownManager.initForActivity.
 */
package com.telsator.countdown.pref;

import android.preference.Preference;

import com.telsator.countdown.CountdownManager;

/**
 * Handles "report problem" clicks from the preference activity.
 */
final class ReportProblemActivityListener implements Preference.OnPreferenceClickListener
{
    final EditPreferences preferences;

    ReportProblemActivityListener(EditPreferences holder)
    {
        this.preferences = holder;
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        CountdownManager c = CountdownManager.getInstance();
        c.initForActivity(preferences);
        // Returning true tells the preference framework the click is handled.
        return true;
    }
}
