/*
 * Enumerates the keys for boolean preferences. CompleteRunnable clears help_enabled when
 * instructions finish.
 */
package com.telsator.countdown;

/**
 * Enum comprising boolean setting keys
 */
public enum SettingKey
{
	show_colon,
	display_overlay,
	help_enabled,
	show_frame,
	widget_used,
	volume_snoozes,
	widget_reported,
	use_pre_alarm,
	repeat_button_enabled,
	replay_session,
	media_channel,
	cover_apps,
	enable_proximity,
}
