package com.telsator.countdown;

/**
 * Holds data related to an entry in the countdown history.
 */
final class HistoryEntry
{
	/**
	 * A countdown entry is non-negative; a clock-time entry is negative.
	 */
	boolean negative = false;
	long millis = 0;
	String label = "";
}
