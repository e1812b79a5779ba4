/*
 * Enumerates the keys for string preferences. For example, HistoryItemClickListener stores the
 * timer label under label.
 */
package com.telsator.countdown;

/**
 * Enum for string settings keys
 */
public enum PrefKey
{
	time_format,
	alarm,
	usedefaultsound,
	vibrator,
	total_time_string,
	display_assist,
	rating_status,
	alert_text,
	uuid,
	loop_alarm,
	snooze_period,
	num_snoozes,
	screen_timeout_mode,
	useremail,
	animate_notification,
	pre_alarm_time,
	pre_alarm_sound,
	vibration_types,
	update_rate,
	history,
	hist_tip,
	features_advertised,
	label,
	uuid_pro,
}
