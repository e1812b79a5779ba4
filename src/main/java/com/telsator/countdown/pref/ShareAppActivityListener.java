/*
 * Click handler for the share-app preference that hands its owning EditPreferences activity to
 * CountdownManager.shareApp and reports the click handled.
 */
package com.telsator.countdown.pref;

import android.preference.Preference;

import com.telsator.countdown.CountdownManager;

/**
 * Shares the application from the preference activity.
 */

final class ShareAppActivityListener implements Preference.OnPreferenceClickListener {
    final EditPreferences preferences;

    ShareAppActivityListener(EditPreferences holder)
    {
        this.preferences = holder;
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        CountdownManager c = CountdownManager.getInstance();
        c.shareApp(preferences);

        // True tells the preference framework the click was handled here.
        return true;
    }
}
