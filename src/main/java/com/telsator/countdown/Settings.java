/*
 * Holds global static state that the countdown classes read and write directly: preferences loaded
 * at start, timer and screen flags, layout measurements and instruction progress. The instructions
 * handler, the hint runnables and the views all share these fields. calculateTime turns the six
 * wheel selections into a duration in milliseconds and can notify the instructions thread.
 */
package com.telsator.countdown;

import android.graphics.Bitmap;

/**
 * Holds settings used with countdown object/service.
 */
public final class Settings
{
	public static boolean analyticsEnabled = false;

	public static float fontScale = 1.2f;
	public static boolean soundEnabled = true;
	public static boolean running = false;
	/**
	 * Six wheel columns in the order tens of hours, hours, tens of minutes, minutes, tens of
	 * seconds, seconds. Both calculateTime and TimeUnitsView index them 0 to 5.
	 */
	public static WheelColumn[] timeUnits = null;
	/** The duration set on the wheels, in ms. */
	public static long duration = 0L;
	/** Timer paused flag */
	public static boolean paused = false;
	/** True while no time is set on the wheels, so there is no time to display. */
	public static boolean displayHidden = true;
	/**
	 * TimeUnitsView draws the "10h" label only when this is above 1, and the "h" label only when
	 * it is above 0.
	 */
	public static Integer textSizeLevel = 1;
	protected static Integer defaultSizeLevel = 1;
	/*
	 * Maximum number of digits to permit for time.
	 */
	public static int maxDigits = 4;
	public static final int[] digitSizes = { 64, 128, 256, 512 },
			smallDigitSizes = {128, 512} ;
	public static boolean vibrate = false;

	/** true until tips have been completed */
	public static boolean instructionsPending = false;

	/** The width of the wheels and the left edge they are drawn from, in px. */
	public static float wheelsWidth = 0.0f, wheelsLeft = 0.0f;

	public static boolean silentMode = false;
	/**
	 * Hint progress used by InstructionsHandler and the hint runnables. Index 0 is the touch hint,
	 * 1 resume, 2 stop, 3 reset, 4 way-point, 5 complete and 6 welcome.
	 */
	static boolean[] flags = new boolean[9];
	protected static boolean autoStart = true;

	protected static boolean debugMode = false;
	protected static int pendingAction = 0, snoozeCount = 1;
	/**
	 * InstructionsHandler processes hints only while TimerState.remainingTime exceeds this by at
	 * most 1.
	 */
	public static long lastTick = 0;
	public static Bitmap bannerImage = null;
	public static int lastPosition = -1;
	protected static String pendingTitle = null;
	protected static String packageName = "com.telsator.countdown";
	public static String ringtoneUri = null;
	public static long startTime = 0L;
	public static int repeatCount = 1;
	public static int selectedSound = -1;
	public static boolean confirmExit = false;
	public static int selectedIndex = -1;
	public static float lastScale = -1.0f;
	public static boolean vibrateEnabled = true;
	public static boolean boldText = true, animate = true;
	public static boolean proVersion = false;
	public static boolean ratingShown = false;
	public static boolean ended = false;
	/**
	 * With oneMinuteMs at 60000, defaultDuration is 5 minutes, which is 300000 ms.
	 */
	public static int lastVersion, alarmSlots = 3, oneMinuteMs = 60000;
	public static int ratingLaunchLimit = 5;
	public static long defaultDuration = oneMinuteMs * 5;
	public static long lastAlarmTime = 0, noAlarm = -222222222222L;
	public static float density = 1.0f;
	public static boolean preAlertShown = false;
	public static int clickCount = 0, dialogCount = 0, tickCount = 0;
	public static boolean sessionActive = false;
	public static int launchCount = 0;
	/**
	 * Concatenating gives the text "300000;60000", that is, 5 minutes and 1 minute.
	 */
	public static String presetDurations = oneMinuteMs * 5 + ";" + oneMinuteMs, historyLabel = null;
	public static boolean repeatEnabled = true;
	public static boolean inBackground = false, snoozeEnabled = true;
	public static boolean debug = false, notified = false;
	public static boolean showNotification = true;
	public static float dragOffset = 0f;

	protected static boolean legacyMode = false;
	private static boolean alertInFront = false;

	/**
	 * alertInFront is private and is read and written only through this getter and setter.
	 */
	public static boolean isAlertInFront()
	{
		return alertInFront;
	}

	public static void setAlertInFront(boolean inFront)
	{
		alertInFront = inFront;
	}
	
	public static long lastSeconds = 0;

	public static final int HISTORY_SIZE = 10;
	/** Timer and screen state. */
	public static boolean stopped = false, started = false, menuPending = false;
	public static boolean screenOn = true, screenOff = false, screenTurnedOn = false, resumed = false;
	public static boolean redrawWheels = false, rollbackAvailable = true, countUp = false, mute = false;
	public static int repeatMode = 0, alarmScale = 1, shadeVariant = 1, loadedDigitWidth = 0;
	public static int screenWidth = 0, screenHeight = 0, batteryLevel = 0, legacyDeviceMode = -1;
	public static boolean charging = false, popupMode = false;
	public static float scaledDensity = 1.2f, wheelAlpha = 0f, wheelMargin = 0f;
	public static int wheelColumnRowsVisible = 3, refreshRate = 0;
	public static boolean connectWearables = false;
	/** Values loaded from the preferences. */
	public static String uuid = null, history = null;
	public static boolean colonOn = true, overlayOn = false, mediaChannelOn = false, proximityEnabled = true;
	public static boolean helpEnabled = true, preAlarmEnabled = false, displayAssist = true;
	public static boolean animateNotification = true;
	public static long helpStartCounter = 0L, preAlarmTime = 300000L, widgetToastCount = 0L, bootTime = 0L;
	public static int volumeStream = 4, updateRate = 1000, timeFormat = 1, screenTimeoutMode = 0, ratingStatus = 0;
	public static int soundImpl = 0, soundFileType = 0;
	public static boolean silentAlarm = false, keepOtherNotifications = false, useNotificationIcon = true;
	public static int notifTextColor = -1;
	public static float notifTextSize = -1.0f;
	public static boolean widgetEnabled = true, widgetUsed = false, widgetLayoutChanged = false;
	/** -1 until the update file has been read. */
	public static int remoteConfigState = -1, bannerType = -1;
	public static String bannerUrl = null, bannerPackage = null;

	/**
	 * Takes the duration set on the wheel columns into duration.
	 */
	public static void calculateTime(boolean notify)
	{
		// Each pair of wheel digits forms one unit. For example, selections 0,1,2,3,0,5 give
		// (1*3600 + 23*60 + 5) * 1000 = 4985000 ms. The 3600L and 60L literals keep the arithmetic
		// in long.
		duration = ((timeUnits[0].selectedIndex * 10 + timeUnits[1].selectedIndex) * 3600L
				+ (timeUnits[2].selectedIndex * 10 + timeUnits[3].selectedIndex) * 60L
				+ timeUnits[4].selectedIndex * 10 + timeUnits[5].selectedIndex) * 1000L;
		// Message 0 makes InstructionsHandler consider the touch hint or the welcome, depending on
		// the duration now set.
		if (notify)
			CountdownManager.postMessage(0, null);
	}

	/** No wearable is ever connected to this app. */
	public static boolean isWearableNodePresent()
	{
		return false;
	}

	public static void setSilent(boolean silent)
	{
		silentAlarm = silent;
	}

	public static void reset()
	{
	}

	/**
	 * ResumeRunnable shows its hint only while this flag is false.
	 */
	public static void setHidden(boolean hidden)
	{
		displayHidden = hidden;
	}

}
