package com.telsator.countdown;

/**
 * Detected sound options
 */
public enum SoundOption
{
	/**
	 * Keys for detected sound options.
	 */
	sound_impl,
	sound_file_type,
}
