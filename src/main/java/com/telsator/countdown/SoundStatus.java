package com.telsator.countdown;

/**
 * Used to display information about the system's sound state.
 */
public enum SoundStatus
{
	/**
	 * Values describing the system's sound state.
	 */
	SOUND_OK,
	SOUND_NOT_SILENT_RT,
	SOUND_FAILED_LOAD,
	SOUND_LOW_VOL,
	SOUND_SILENT_RT,
}
