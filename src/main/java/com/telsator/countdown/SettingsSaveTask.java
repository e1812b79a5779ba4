/*
 * Applies one changed preference to the app's static state on a background thread. The key is
 * tried first as a SettingKey name and otherwise as a PrefKey name; the enum's ordinal is turned
 * into a fixed case number by a lazily built table, and a switch on that number copies the new
 * value into Settings, TimerState, Defaults or the sound player and may post a message to
 * CountdownManager or restart the alert service. Keys without a case change nothing, and any
 * exception from parsing, casting or lookup is swallowed, keeping whatever was already set before
 * it. onPostExecute does nothing and the result is 0.
 */
package com.telsator.countdown;

import android.os.AsyncTask;
import android.preference.Preference;

import com.telsator.countdown.util.Defaults;

final class SettingsSaveTask extends AsyncTask
{
    /**
     * value is cast to Boolean for on/off keys and parsed from toString() for numeric ones, so an
     * Integer or its text both work there.
     */
    SettingsSaveTask(CountdownManager manager, String key, Object value)
    {
        super();
        owner = manager;
        this.key = key;
        this.value = value;
    }

    /**
     * Runs on the AsyncTask worker thread, so every static field below is written off the main
     * thread.
     */
    protected final Object doInBackground(Object[] params)
    {
        return applySetting();
    }

    protected final void onPostExecute(Object result)
    {
    }

    private Integer applySetting()
    {
        // Only names CountdownManager.isSettingKey accepts go down this branch; all others are
        // treated as PrefKey names, where valueOf throws for an unknown name and the catch ignores
        // it.
        if(CountdownManager.isSettingKey(key)) {
        	{
        		try
        		{
        			// The table maps ordinal to case number, so reordering SettingKey does not
        			// change which case runs; an unmapped constant yields 0 and reaches default.
        			// Case numbers 2, 5, 12 and 13 have no case either and do nothing.
        			switch(getSettingKeyOrdinalMap()[SettingKey.valueOf(key).ordinal()])
        			{
        			case 1: // show_colon
        			case 6: // volume_snoozes
        			case 7: // widget_reported
        			case 11: // media_channel
        			default:
        				break;
        			case 3: // help_enabled
        				// A value that is not a Boolean throws ClassCastException here, which the
        				// catch below swallows, leaving helpEnabled unchanged.
        				Settings.helpEnabled = (Boolean) value;
        				CountdownManager.setHelpMode(owner, Settings.helpEnabled);
        				break;
        			case 4: // show_frame
        				Defaults.showFrame = (Boolean) value;
        				// The flag is set before message 70 is posted.
        				CountdownManager.postMessage(70, null);
        				break;
        			case 8: // use_pre_alarm
        				Settings.preAlarmEnabled = (Boolean) value;
        				break;
        			case 9: // repeat_button_enabled
        				Settings.repeatEnabled = (Boolean) value;
        				break;
        			case 10: // replay_session
        				TimerState.replaySession = (Boolean) value;
        				// The _rs feature is added once, on the first replay_session change,
        				// whether the new value is true or false.
        				if (!CountdownManager.getInstance().isFeatureAdvertised("_rs")) {
							CountdownManager.getInstance().addAdvertisedFeature("_rs");
						}
        				break;
        			}
        		}
        		catch (Exception exception) { }
        		// Every SettingKey path, including a swallowed exception, ends here with 0.
        		return 0;
        	}
        	
        } else {
        	try {
        		// Same ordinal-to-case scheme as above; keys mapped to 4 to 9, 12, 14 and 20 to
        		// 24, such as alert_text, uuid and history, have no case and change nothing here.
        		switch(getPrefKeyOrdinalMap()[PrefKey.valueOf(key).ordinal()])
        		{
        		case 1: // time_format
        			// The same parsed number goes to timeFormat and textSizeLevel, so "2" sets
        			// both to 2; a non-numeric value throws NumberFormatException before either is
        			// assigned.
        			Settings.timeFormat = Settings.textSizeLevel = Integer.parseInt(value.toString());
        			CountdownManager.postMessage(60, null);
        			break;
        		case 18: // vibration_types
        			{
        				// A negative type disables vibration and is stored as 0: "-1" gives
        				// vibrationEnabled false and vibrationType 0, while "3" gives true and 3.
        				boolean enabled = true;
        				TimerState.vibrationType = Integer.parseInt(value.toString());
        				if(TimerState.vibrationType < 0)
        					enabled = false;
        				TimerState.vibrationEnabled = enabled;
        				if(!TimerState.vibrationEnabled)
        					TimerState.vibrationType = 0;
        			}
        			break;
        		case 2: // alarm
        			// Default sounds are reloaded first, then sound_impl and the file type are
        			// written both to preferences and to Settings so the two agree.
        			AlarmSoundPlayer.getInstance().loadDefaultSounds();
        			owner.putIntPref(SoundOption.sound_impl, 0);
        			int fileType = 0;
        			// 1 unless the chosen sound is a content URI
        			if(value != null && (value.toString() == null || !value.toString().startsWith("content")))
        				fileType = 1;
        			owner.putIntPref(SoundOption.sound_file_type, fileType);
        			Settings.soundImpl = 0;
        			Settings.soundFileType = fileType;
        			break;
        		case 3: // usedefaultsound
        			// Only re-attaches the change listener to the alarm preference when the screen
        			// has one; the usedefaultsound value itself is not stored by this case.
        			Preference alarmPref = owner.preferenceManager.findPreference(PrefKey.alarm.name());
        			if(alarmPref != null) {
        				alarmPref.setOnPreferenceChangeListener(owner.changeListener);
        			}
        			break;
        		case 10: // loop_alarm
        			TimerState.loopAlarm = (Boolean) value;
        			break;
        		case 11: // snooze_period
        			// A non-numeric value throws before assignment, so the previous snooze period
        			// is kept.
        			TimerState.snoozePeriod = Long.parseLong(value.toString());
        			break;
        		case 13: // screen_timeout_mode
        			Settings.screenTimeoutMode = Integer.parseInt(value.toString());
        			CountdownManager.postMessage(40, null);
        			break;
        		case 15: // animate_notification
        			Settings.animateNotification = (Boolean) value;
        			break;
        		case 16: // pre_alarm_time
        			Settings.preAlarmTime = Long.parseLong(value.toString());
        			break;
        		case 17: // pre_alarm_sound
        			AlarmSoundPlayer.getInstance().loadDefaultSounds();
        			break;
        		case 19: // update_rate
        			Settings.updateRate = Integer.parseInt(value.toString());
        			// The flag is set even when no countdown is running, so that later readers can
        			// see the rate changed (the widget picks its layout by the rate).
        			Settings.widgetLayoutChanged = true;
        			// The alert service is stopped and started again, in that order, only while a
        			// countdown runs; when idle only the two fields change.
        			if(Settings.running)
        			{
        				CountdownApplication.getInstance().stopAlertService();
        				CountdownApplication.getInstance().startAlertService();
        			}
        			break;
        		default:
        			break;
        		}
        	}
        	catch(Exception exception1) { }
        	// Also reached after a swallowed exception, so a bad value returns 0 as well.
        	return 0;
        }
    }

private final String key;
    private final Object value;
    final CountdownManager owner;
    
    /**
     * Builds once, on first use, an array indexed by PrefKey ordinal that holds the case number
     * switched on above. Each assignment is wrapped so a constant missing at run time
     * (NoSuchFieldError) leaves its slot 0 instead of failing; for example, if alarm had ordinal
     * 0, slot 0 would hold 2 and the alarm case would run.
     */
    private static int[] getPrefKeyOrdinalMap() {
    	int ai[] = prefKeyOrdinalMap;
        if (ai == null)
        {
            ai = new int[PrefKey.values().length];
            try
            {
                ai[PrefKey.alarm.ordinal()] = 2;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.alert_text.ordinal()] = 8;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.animate_notification.ordinal()] = 15;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.display_assist.ordinal()] = 6;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.features_advertised.ordinal()] = 22;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.hist_tip.ordinal()] = 21;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.history.ordinal()] = 20;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.label.ordinal()] = 23;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.loop_alarm.ordinal()] = 10;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.num_snoozes.ordinal()] = 12;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.pre_alarm_sound.ordinal()] = 17;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.pre_alarm_time.ordinal()] = 16;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.rating_status.ordinal()] = 7;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.screen_timeout_mode.ordinal()] = 13;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.snooze_period.ordinal()] = 11;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.time_format.ordinal()] = 1;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.total_time_string.ordinal()] = 5;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.update_rate.ordinal()] = 19;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.usedefaultsound.ordinal()] = 3;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.useremail.ordinal()] = 14;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[PrefKey.uuid.ordinal()] = 9;
            }
            catch (NoSuchFieldError nosuchfielderror9) { }
            try
            {
                ai[PrefKey.uuid_pro.ordinal()] = 24;
            }
            catch (NoSuchFieldError nosuchfielderror10) { }
            try
            {
                ai[PrefKey.vibration_types.ordinal()] = 18;
            }
            catch (NoSuchFieldError nosuchfielderror11) { }
            try
            {
                ai[PrefKey.vibrator.ordinal()] = 4;
            }
            catch (NoSuchFieldError nosuchfielderror12) { }
            // The table is published only after every slot has been filled.
            prefKeyOrdinalMap = ai;
        }
    	return ai;
	}

    /**
     * Same lazy table for SettingKey; only help_enabled (3), show_frame (4), use_pre_alarm (8),
     * repeat_button_enabled (9) and replay_session (10) reach cases that change state.
     */
    private static int[] getSettingKeyOrdinalMap()
    {
        int ai[] = settingKeyOrdinalMap;
        if (ai == null)
        {
            ai = new int[SettingKey.values().length];
            try
            {
                ai[SettingKey.cover_apps.ordinal()] = 12;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.display_overlay.ordinal()] = 2;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.enable_proximity.ordinal()] = 13;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.help_enabled.ordinal()] = 3;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.media_channel.ordinal()] = 11;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.repeat_button_enabled.ordinal()] = 9;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.replay_session.ordinal()] = 10;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.show_colon.ordinal()] = 1;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.show_frame.ordinal()] = 4;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.use_pre_alarm.ordinal()] = 8;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.volume_snoozes.ordinal()] = 6;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.widget_reported.ordinal()] = 7;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                ai[SettingKey.widget_used.ordinal()] = 5;
            }
            catch (NoSuchFieldError ignored) { }
            settingKeyOrdinalMap = ai;
        }
        return ai;
    }

	/**
	 * Both tables stay null until their first lookup and are then reused by every task.
	 */
	private static int[] settingKeyOrdinalMap;
	private static int[] prefKeyOrdinalMap;
}
