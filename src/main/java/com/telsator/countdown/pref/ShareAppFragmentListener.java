/*
 * Click handler for the share-app preference in CountdownPreferenceFragment that passes the
 * fragment's host activity, looked up on each click, to CountdownManager.shareApp.
 */
package com.telsator.countdown.pref;

import android.preference.Preference;

import com.telsator.countdown.CountdownManager;

/**
 * Shares the application from the preference fragment.
 */

final  class ShareAppFragmentListener implements Preference.OnPreferenceClickListener {
    final CountdownPreferenceFragment fragment;

    ShareAppFragmentListener(CountdownPreferenceFragment holder) {
        this.fragment = holder;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        CountdownManager c = CountdownManager.getInstance();
        c.shareApp(fragment.getActivity());

        // Returning true marks the click as handled.
        return true;
    }
}
