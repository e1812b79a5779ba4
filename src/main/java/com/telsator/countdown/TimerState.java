package com.telsator.countdown;

/**
 * The running timer's state, shared by the activity, the service, the receivers and the alert.
 */
public final class TimerState
{
	/** The moment the countdown ends, in ms since the epoch; 0 when no alarm is set. */
	public static long dueTime = 0L;
	public static long startTime = 0L, nowTime = 0L;
	/** The duration counted down (grows with each snooze), and the duration as first set. */
	public static long totalTime = 0L, interval = 0L;
	public static long remainingTime = 0L;
	public static String displayText = "", totalTimeString = "", label = null;
	public static String alertText = null, alarmText = null, finishTimeText = null;
	/**
	 * 300000 ms is 5 minutes. A value of 0 turns snoozing off.
	 */
	public static long snoozePeriod = 300000L;
	public static int snoozeCount = 0, repeatCount = 0, cycleCount = 0, pauseCount = 0;
	public static long alertsCount = 0L;
	public static boolean replaySession = false, loopAlarm = true, stopped = false;
	public static boolean vibrationEnabled = true;
	/** Index into vibrationPatterns, from the vibration_types preference. */
	public static int vibrationType = 0;
	/**
	 * Each pattern is a wait followed by alternating on and off times in ms. Their sums, 0+500+500
	 * = 1000, 0+200+200+200+800 = 1400 and 0+1000+1000 = 2000, must match patternDurations.
	 */
	public static long[][] vibrationPatterns = { { 0, 500, 500 }, { 0, 200, 200, 200, 800 }, { 0, 1000, 1000 } };
	/** The length of one round of each vibration pattern. */
	public static long[] patternDurations = { 1000, 1400, 2000 };
	/** How long a touch silences the alarm; 0 stops it for good. */
	public static long muteDuration = 0L;
	public static long alarmToken = 0L;
	public static int betaLevel = 0;
}
