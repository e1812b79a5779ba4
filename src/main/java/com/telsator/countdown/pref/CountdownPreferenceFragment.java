package com.telsator.countdown.pref;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.telsator.countdown.CountdownManager;
import com.telsator.countdown.Settings;
import com.telsator.countdown.TimerState;

/**
 * Preference fragment that loads the XML resource named by the "resource" argument.
 */

@SuppressWarnings("deprecation")
public class CountdownPreferenceFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The argument holds a resource name, not an id; getIdentifier returns 0 when no xml
        // resource has that name, which addPreferencesFromResource cannot load.
        addPreferencesFromResource(getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName()));
        getActivity().setVolumeControlStream(Settings.volumeStream);

        //  Bind all the preferences to the general preference binding
        CountdownManager.getInstance().bindPreferences(getPreferenceManager());

        // Report problems
        Preference problemPref = findPreference("report_problem");
		// Each resource loaded here holds only some of the preferences, so every lookup may return
		// null and is checked.
		if (problemPref != null)
		{
			problemPref.setOnPreferenceClickListener(new ReportProblemFragmentListener(this));
		}

		// goto_play only appears for Beta users of level 5 and above
        if (TimerState.betaLevel < 5)
        {
            Preference gotoPlay = findPreference("goto_play");
            PreferenceCategory betaCat = (PreferenceCategory)findPreference("pref_beta");
            // Both must be present in this resource; removing needs the parent category, not just
            // the preference.
            if (betaCat != null && gotoPlay != null)
            {
                betaCat.removePreference(gotoPlay);
            }
        }

        // Share the app
        Preference shareApp = findPreference("share_app");
		if (shareApp != null)
		{
			shareApp.setOnPreferenceClickListener(new ShareAppFragmentListener(this));
		}
    }
}
