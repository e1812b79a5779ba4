/*
 * Click handler for the report-problem preference in CountdownPreferenceFragment that passes the
 * fragment's host activity to CountdownManager.initForActivity.
 */
package com.telsator.countdown.pref;

import android.preference.Preference;

import com.telsator.countdown.CountdownManager;

/**
 * Handles "report problem" clicks from the preference fragment.
 */
final class ReportProblemFragmentListener implements Preference.OnPreferenceClickListener
{
    final CountdownPreferenceFragment fragment;

    ReportProblemFragmentListener(CountdownPreferenceFragment holder)
    {
        this.fragment = holder;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        CountdownManager c = CountdownManager.getInstance();
        // The activity is fetched at click time rather than stored, so the current host of the
        // fragment is used.
        c.initForActivity(fragment.getActivity());
        return true;
    }
}
