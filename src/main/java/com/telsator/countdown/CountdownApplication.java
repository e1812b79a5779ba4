/*
 * Sets up the app process and schedules the countdown alarms. onCreate publishes the instance and
 * application context as statics, and loadSettings copies stored preferences into the Settings and
 * TimerState statics the rest of the app reads. loadSettings also registers the screen and battery
 * receivers. scheduleAlarms sets the alert broadcast from TimerState.dueTime, plus a pre-alert
 * when enabled, and cancelAlarms builds matching PendingIntents to remove them. startAlertService
 * and stopAlertService share serviceIntent and refreshServiceTask.
 */
package com.telsator.countdown;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.util.AlarmController;
import com.telsator.countdown.compat.LegacyDeviceHelper;
import com.telsator.countdown.util.Defaults;
import com.telsator.sound.MainThreadRunner;
import com.telsator.sound.MtaAsyncHandler;

import java.util.Locale;
import java.util.UUID;

public class CountdownApplication extends Application {

	/**
	 * Set in the constructor, before onCreate, so getInstance works from the earliest app
	 * callback.
	 */
	static CountdownApplication instance = null;

	/**
	 * Set in onCreate and null before it. The alarm intents below are built with it.
	 */
	public static Context appContext = null;

	/**
	 * A single instance, so MainThreadRunner.cancel can remove it once queued.
	 */
	Runnable refreshServiceTask = new RefreshServiceTask(this);

	/**
	 * Null until the first startAlertService. stopAlertService does nothing while it is null.
	 */
	Intent serviceIntent = null;

	public CountdownApplication() {
		instance = this;
	}

	public static CountdownApplication getInstance() {
		return instance;
	}

	/**
	 * AlarmManager.cancel matches a PendingIntent by request code and the Intent's action,
	 * component, data, type and categories, not by extras or flags. So these intents omit the due
	 * extra and still match the ones from scheduleAlarms.
	 */
	public final void cancelAlarms() {

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, AlarmReceiver.class);
		intent.setAction("com.telsator.countdown.ALARM_ALERT");
		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		am.cancel(sender);

		intent = new Intent("com.telsator.countdown.ALARM_PRE_ALERT", null, appContext, PreAlarmReceiver.class);

		sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		am.cancel(sender);
	}

	public final void stopAlertService() {
		if (serviceIntent != null) {
			MainThreadRunner.cancel(refreshServiceTask);
			stopService(serviceIntent);
		}
	}

	/**
	 * The main alert fires 3000 ms before dueTime and carries dueTime as its due extra.
	 * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the new extra is used.
	 */
	public final void scheduleAlarms() {
		PendingIntent sender;

		Context context = getApplicationContext();

		Intent intent = new Intent(appContext, AlarmReceiver.class);
		intent.setAction("com.telsator.countdown.ALARM_ALERT");
		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

		intent.putExtra(CounterKey.due.name(), TimerState.dueTime);
		intent.putExtra("ALERT", true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Intent.FLAG_RECEIVER_FOREGROUND only exists from Jelly Bean on.
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}

		sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmController.setAlarm(TimerState.dueTime - 3000,
				sender);

		// A pre-alert is only set when its time lies at least one second ahead. Example: with
		// dueTime now+600000 and preAlarmTime 300000, it fires 300000 ms from now; a preAlarmTime
		// of 600000 skips it.
		if (Settings.preAlarmEnabled) {

			if ((TimerState.dueTime - Settings.preAlarmTime) >= (System
					.currentTimeMillis() + 1000)) {

				// Named receiver: from Android 8 a manifest receiver gets no implicit broadcast.
				intent = new Intent("com.telsator.countdown.ALARM_PRE_ALERT", null, appContext, PreAlarmReceiver.class);
				intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
				}

				intent.putExtra(CounterKey.due.name(), TimerState.dueTime
						- Settings.preAlarmTime);
				intent.putExtra("ALERT", true);

				// Request code 0 is also used by the main alert, but the different action and
				// receiver keep the two PendingIntents apart.
				sender = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmController.setAlarm(
						TimerState.dueTime - Settings.preAlarmTime,
						sender);
			}
		}
	}

	/**
	 * The first call posts StartServiceTask and creates serviceIntent. Each call updates the due
	 * extra and queues refreshServiceTask again: later when more than 2000 ms remain, at once
	 * otherwise.
	 */
	public final void startAlertService() {

		if (serviceIntent == null) {
			MtaAsyncHandler.post(new StartServiceTask(this));
			serviceIntent = new Intent(this, CountdownService.class);
		}

		serviceIntent.putExtra(CounterKey.due.name(), TimerState.dueTime);
		MainThreadRunner.cancel(refreshServiceTask);

		if (TimerState.dueTime - System.currentTimeMillis() > 2000) {
			MainThreadRunner.runLater(refreshServiceTask);
		} else {
			MainThreadRunner.runNow(refreshServiceTask);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else in startup runs.
		appContext = getApplicationContext();

		ErrorReporter.init(this);

		ErrorReporter.setKey("locale", Locale.getDefault().toString());

		CountdownManager.getInstance().initPrefs();

		// The rest of startup runs through MtaAsyncHandler rather than inline here.
		MtaAsyncHandler.post(new InitTask(this));

	}

	/**
	 * Copies stored preferences into Settings and TimerState, derives running and startTime from
	 * the stored times, and registers the screen and battery receivers. Where a field's current
	 * value is passed as the default, an unset preference leaves it as it is. List preferences are
	 * stored as strings and parsed, so a non-numeric value throws NumberFormatException.
	 */
	final void loadSettings() {
		Settings.density = getResources().getDisplayMetrics().density;
		// Example: a density of 2.0 gives a scaledDensity of 2.4.
		Settings.scaledDensity = 1.2f * Settings.density;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);

		Settings.displayAssist = prefs.getBoolean(
				PrefKey.display_assist.name(), true);
		TimerState.snoozePeriod = Long.parseLong(prefs.getString(
				PrefKey.snooze_period.name(), "" + TimerState.snoozePeriod));
		Settings.updateRate = Integer.parseInt(prefs.getString(
				PrefKey.update_rate.name(), "" + Settings.updateRate));
		Defaults.showFrame = prefs.getBoolean("show_frame", true);
		// One parsed value sets both timeFormat and textSizeLevel.
		Settings.textSizeLevel = Settings.timeFormat = Integer
				.parseInt(prefs.getString(PrefKey.time_format.name(), ""
						+ Settings.timeFormat));
		TimerState.label = prefs.getString(PrefKey.label.name(),
				TimerState.label);

		// first launch: create the installation id and remember when it happened
		if ((Settings.uuid = prefs.getString(PrefKey.uuid.name(), null)) == null) {
			Settings.uuid = UUID.randomUUID().toString();
			CountdownManager.getInstance().putStringPref(PrefKey.uuid,
					Settings.uuid);
			CountdownManager.getInstance().putLongPref(
					CounterKey.date_firstlaunch, System.currentTimeMillis());
			// Looks up the version code of the app's own package. If the lookup fails,
			// first_version stays unset.
			try {
				CountdownManager.getInstance().putLongPref(
						CounterKey.first_version,
						getPackageManager().getPackageInfo("com.telsator.countdown", 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		ErrorReporter.setUserId(Settings.uuid);

		Settings.widgetUsed = prefs.getBoolean("widget_used", false);
		Settings.widgetToastCount = prefs.getLong(
				CounterKey.widget_toast_count.name(), 0L);
		Settings.animateNotification = prefs.getBoolean(
				PrefKey.animate_notification.name(), true);
		TimerState.dueTime = prefs.getLong(CounterKey.due.name(), 0L);
		TimerState.alertText = prefs.getString(PrefKey.alert_text.name(),
				"Time's up!");
		Settings.screenTimeoutMode = Integer.parseInt(prefs
				.getString(PrefKey.screen_timeout_mode.name(), ""
						+ Settings.screenTimeoutMode));
		Settings.history = prefs.getString(
				PrefKey.history.name(), Settings.history);
		// A stored dueTime above zero means a countdown was running.
		Settings.running = TimerState.dueTime > 0;
		TimerState.totalTime = prefs.getLong(CounterKey.total_time.name(), 0L);
		TimerState.interval = prefs.getLong(CounterKey.interval.name(), 0L);
		TimerState.snoozeCount = prefs.getInt(PrefKey.num_snoozes.name(), 0);
		// startTime is rebuilt as dueTime minus totalTime; for example, due 1000000 and total
		// 300000 give 700000. If either is zero, startTime keeps its earlier value.
		if (TimerState.dueTime != 0 && TimerState.totalTime != 0) {
			TimerState.startTime = TimerState.dueTime - TimerState.totalTime;
		}
		TimerState.totalTimeString = prefs.getString(
				PrefKey.total_time_string.name(), "");
		Settings.setHidden(TimerState.totalTime == 0);
		Settings.repeatEnabled = prefs.getBoolean(
				SettingKey.repeat_button_enabled.name(), false);
		TimerState.replaySession = prefs.getBoolean(
				SettingKey.replay_session.name(), false);
		TimerState.loopAlarm = prefs.getBoolean(PrefKey.loop_alarm.name(), true);

		// The on/off vibrator preference is only read when no vibration_types value is stored. A
		// negative vibration type turns vibration off and sets the type to 0.
		if (!prefs.contains(PrefKey.vibration_types.name())) {
			TimerState.vibrationEnabled = prefs.getBoolean(PrefKey.vibrator.name(), true);
		}
		if ((TimerState.vibrationType = Integer.parseInt(prefs.getString(
				PrefKey.vibration_types.name(), "" + TimerState.vibrationType))) < 0) {
			TimerState.vibrationType = 0;
			TimerState.vibrationEnabled = false;
		}

		Settings.helpEnabled = CountdownManager.getInstance()
				.getBooleanPref(SettingKey.help_enabled, true);
		TimerState.alertsCount = prefs.getLong(CounterKey.alerts_count.name(), 0L);
		if (Settings.helpEnabled) {
			Settings.helpStartCounter = CountdownManager
					.getInstance().getLongPref(CounterKey.help_start_counter, 0L);
			// Help is on until the instructions complete: they are pending from the start.
			CountdownManager.setHelpMode(CountdownManager.getInstance(), true);
		}
		Settings.ratingStatus = prefs.getInt(
				PrefKey.rating_status.name(), 0);

		// Legacy device detection runs only while the mode is unset (-1) and on Android 2.2 or
		// older.
		if (Settings.legacyDeviceMode == -1
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			Settings.legacyDeviceMode = LegacyDeviceHelper
					.getInstance().detect(this);
		}

		Settings.preAlarmEnabled = prefs.getBoolean(
				SettingKey.use_pre_alarm.name(), false);
		Settings.overlayOn = prefs.getBoolean(
				SettingKey.display_overlay.name(), false);
		// Inside this branch mediaChannelOn is true, so volumeStream is always STREAM_MUSIC. When it
		// is false, volumeStream keeps its earlier value.
		if (Settings.mediaChannelOn = prefs.getBoolean(
				SettingKey.media_channel.name(), false)) {
			Settings.volumeStream = Settings.mediaChannelOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM;
		}
		Settings.colonOn = prefs.getBoolean(
				SettingKey.show_colon.name(), true);
		Settings.proximityEnabled = prefs.getBoolean(
				SettingKey.enable_proximity.name(), true);
		// The pre-alarm lead time defaults to 300000 ms, five minutes.
		Settings.preAlarmTime = Long.parseLong(prefs.getString(
				PrefKey.pre_alarm_time.name(), "300000"));
		Settings.soundImpl = prefs.getInt(
				SoundOption.sound_impl.name(), 0);
		Settings.soundFileType = prefs.getInt(
				SoundOption.sound_file_type.name(), 0);

		// sound debugging stays on until the stored time has passed
		long soundDebugUntil = prefs.getLong(CounterKey.sound_debug.name(),
				1392067207000L);
		Settings.debug = System.currentTimeMillis() < soundDebugUntil;

		// The screen state is read once here, and ScreenReceiver is then registered for the screen
		// on, screen off and user present broadcasts.
		Settings.screenOn = AlarmController.isScreenOn();
		ErrorReporter.setKey("screen_on", Settings.screenOn);

		IntentFilter screenFilter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new ScreenReceiver(this), screenFilter);

		// The battery state is read once now, then BatteryReceiver is registered for low, okay,
		// power connected and power disconnected broadcasts.
		updateBatteryLevel();

		IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_LOW);
		batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(new BatteryReceiver(this), batteryFilter);
	}

	/**
	 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last intent
	 * without subscribing. The level is 100 × level / scale, rounded; for example, level 45 of
	 * scale 50 gives 90. Charging counts only AC or USB power.
	 */
	final void updateBatteryLevel() {
		int batteryLevel = 0;

		Intent batteryIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int plugStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
				-1);

		batteryLevel = Math.round((float) (100 * batteryIntent.getIntExtra(
				BatteryManager.EXTRA_LEVEL, -1))
				/ batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));

		Settings.batteryLevel = batteryLevel;

		Settings.charging = (plugStatus == BatteryManager.BATTERY_PLUGGED_AC || plugStatus == BatteryManager.BATTERY_PLUGGED_USB);
	}

	@Override
	public void onTerminate() {
		// Releases the shared alarm sound player before the application's own teardown.
		AlarmSoundPlayer.getInstance().release();

		super.onTerminate();
	}

}
