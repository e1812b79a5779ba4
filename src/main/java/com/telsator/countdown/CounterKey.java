package com.telsator.countdown;

/**
 * enum comprising counter settings keys
 */
public enum CounterKey
{
	/**
	 * Names of the long preference keys.
	 */
	help_start_counter,
	due,
	total_time,
	date_firstlaunch,
	widget_toast_count,
	first_version,
	repeat_to,
	interval,
	sound_debug,
	pro_installed_at,
	alerts_count,
}
