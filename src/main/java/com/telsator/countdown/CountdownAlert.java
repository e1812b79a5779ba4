/*
 * Shows the full-screen alert once a countdown reaches its due time and turns the user's choice
 * into a dismiss, a snooze or a repeat. onCreate reads the shared TimerState and Settings statics
 * to build the dialog. It also starts a one-second count-up on countdownTimer and shows the
 * content at dueTime. dismissAlarm, snoozeAlarm and repeatAlarm each set dismissed, call
 * stopAlarmServices and finish the activity. They differ in what they write back to TimerState and
 * whether alarms are scheduled again. onStop and onDestroy post checkTask or alertTask on
 * SoundHandler when the screen goes away, and onStart removes them again.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.telsator.countdown.util.AlarmController;
import com.telsator.sound.MainThreadRunner;
import com.telsator.sound.MtaAsyncHandler;
import com.telsator.sound.SoundHandler;
import com.telsator.sound.StringResources;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;

public class CountdownAlert extends Activity {

	/**
	 * Read from the volume_snoozes preference in onCreate. When set and a snooze period exists, a
	 * key release snoozes, and a pause with the screen off snoozes instead of dismissing.
	 */
	private boolean volumeSnoozes = false;
	private long snoozeStartTime = 0;

	/**
	 * Posted and removed on SoundHandler by the lifecycle callbacks. removeCallbacks needs this
	 * same instance, so it is created once per activity.
	 */
	Runnable checkTask = new CheckTask(this);

	Runnable alertTask = new AlertTask(this);

	/**
	 * Queued through MainThreadRunner in onPause and cancelled in onResume, so it only runs if the
	 * screen does not come back.
	 */
	Runnable pauseTask = new PauseTask(this);

	/**
	 * Set by every exit path (dismiss, snooze, repeat, share banner), so onStop does not schedule
	 * checkTask for an alert the user already answered.
	 */
	boolean dismissed = false;

	/**
	 * Drives the once-a-second count-up. A java.util.Timer cannot be rescheduled after cancel, so
	 * each activity instance uses its own.
	 */
	Timer countdownTimer = new Timer();
	int tickCount = 0;

	/**
	 * Set up in onCreate as minutes:seconds in UTC, so a length of time in milliseconds formats
	 * without a local offset; for example, 75000 ms shows 01:15.
	 */
	SimpleDateFormat timeFormat = null;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity mutes the alarm sound without dismissing the alert.
		AlarmSoundPlayer.getInstance().mute();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dismissed = false;

		long current = System.currentTimeMillis();
		// The fade-in is requested even when a stale alert finishes at once below.
		overridePendingTransition(R.anim.fade_in, 0);

		// More than 30 minutes (1800000 ms) after dueTime the alert is stale, so the screen closes
		// without any UI. The postMessage at the end of onCreate still runs.
		if (current - TimerState.dueTime > 1800000) {
			finish();
		} else {
			// Between one minute (60000 ms) and 30 minutes late, the alert is marked as missed.
			// String.valueOf keeps the check from throwing when alertText is null.
			if (current - TimerState.dueTime > 60000 && !String.valueOf(TimerState.alertText).startsWith(
					StringResources.getCachedString(R.string.alert_missed) + ": ")) {
				// The prefix is written back into the shared TimerState.alertText, once: the screen
				// may be created again for the same alert.
				TimerState.alertText = StringResources.getCachedString(
						R.string.alert_missed) + ": " + TimerState.alertText;
			}

			AlarmSoundPlayer.getInstance().restoreSound();

			AlarmController.prepareAlert(CountdownAlert.this);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View root = inflater.inflate(R.layout.alerter_root, null);
			RelativeLayout body = (RelativeLayout) root
					.findViewById(R.id.alerter_content);
			// A fontScale above 1 widens the dialog and makes it taller in proportion, so larger
			// text still fits.
			float fontScale = getResources().getConfiguration().fontScale;

			int defWidth = root.getResources().getDimensionPixelSize(
					R.dimen.alerter_width);

			int newWidth = 0;
			RelativeLayout alerterInner = (RelativeLayout) root
					.findViewById(R.id.alerter_body);
			boolean useExtraWidth = false;
			// When snooze and repeat both show, there are three buttons, so the wider base width
			// is used.
			if (TimerState.snoozePeriod > 0 && TimerState.replaySession) {
				defWidth = root.getResources().getDimensionPixelSize(
						R.dimen.alerter_extra_width);
				useExtraWidth = true;
			}

			// Example: with defWidth 300 px and fontScale 1.3, newWidth is 390. With fontScale 1
			// and the extra width, the extra width is used unscaled. Only the height grows with
			// fontScale.
			if (fontScale > 1 || useExtraWidth) {
				if (fontScale > 1) {
					newWidth = (int) (defWidth * fontScale);
				} else {
					newWidth = defWidth;
				}
				LayoutParams params = alerterInner.getLayoutParams();
				params.width = newWidth;

				if (fontScale > 1) {
					int height = alerterInner.getLayoutParams().height;
					height = (int) (height * fontScale);
					alerterInner.getLayoutParams().height = height;
				}
			}

			TextView snoozeButton = (TextView) root
					.findViewById(R.id.alerter_snooze);
			// A snooze period of zero means snoozing is off, so the button and its separator are
			// hidden.
			if (TimerState.snoozePeriod == 0) {
				snoozeButton.setVisibility(View.GONE);
				root.findViewById(R.id.seperator2).setVisibility(View.GONE);
			} else {
				snoozeButton.setOnClickListener(new SnoozeClick(this));

				snoozeButton.setOnLongClickListener(new SnoozeLongClick(this));
			}

			TextView repeatButton = (TextView) root
					.findViewById(R.id.alerter_repeat);
			// Repeat is only offered when the session replays; otherwise its button and separator
			// are hidden.
			if (TimerState.replaySession == false) {
				repeatButton.setVisibility(View.GONE);
				root.findViewById(R.id.seperator1).setVisibility(View.GONE);
			} else {
				repeatButton.setOnClickListener(new RepeatClick(this));

				repeatButton
						.setOnLongClickListener(new RepeatLongClick(this));
			}

			TextView countup = (TextView) body
					.findViewById(R.id.alerter_countup);

			TimeZone timeZone = TimeZone.getTimeZone("UTC");
			timeFormat = new SimpleDateFormat("mm:ss");
			timeFormat.setTimeZone(timeZone);

			// True when the stored repeat_to value for this interval is zero or below. It is
			// passed to CountupTask together with the button views.
			boolean hide_repeat_forever = CountdownManager.getInstance().getLongPref(
					CounterKey.repeat_to, TimerState.interval) <= 0;

			tickCount = 0;
			CountupTask countupTask = new CountupTask(this, timeZone, countup,
					snoozeButton, hide_repeat_forever, repeatButton);

			// Starts at once and fires every 1000 ms on the Timer's own thread. UpdateTimerTask
			// wraps countupTask, which holds the count-up and button views.
			countdownTimer.scheduleAtFixedRate(new UpdateTimerTask(this,
					countupTask), 0, 1000);

			Window window = getWindow();
			if (window != null) {
				// Wakes the screen, shows over the lock screen and keeps the screen on.
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			TextView dismissButton = (TextView) root
					.findViewById(R.id.alerter_dismiss);
			TextView alerterTitleText = (TextView) root
					.findViewById(R.id.alerter_title);

			// An empty or missing label falls back to the generic completion title.
			if (TimerState.label != null
					&& !"".equals(TimerState.label)) {
				alerterTitleText.setText(TimerState.label);
			} else {
				alerterTitleText.setText(R.string.countdown_complete);
			}

			dismissButton.setOnClickListener(new DismissClick(this));
			dismissButton.setOnLongClickListener(new DismissLongClick(this));

			// The banner view may be absent from the layout, hence the null check.
			ImageView banner = (ImageView) root
					.findViewById(R.id.alerter_banner_new);
			if (banner != null) {
				// The banner shows only with a loaded image and a type of zero or above.
				// openBannerAction sets the type to -2 after use, which hides it on later alerts.
				if (Settings.bannerImage == null
						|| Settings.bannerType < 0) {
					banner.setVisibility(View.GONE);
				} else {
					Tracker t = EasyTracker.getInstance(CountdownApplication.appContext);
					if (t != null) {
						t.send(MapBuilder
								.createEvent("banner",
										"banner_shown_"
												+ Settings.bannerType,
										"https://developers.google.com/analytics")
								.build());
					}

					banner.setOnClickListener(new BannerClick(this));
					banner.setVisibility(View.VISIBLE);
					AlarmController.setDrawable(banner, new BitmapDrawable(getResources(),
							Settings.bannerImage));
				}
			}

			long diff = System.currentTimeMillis();
			long delay = 0;
			// If dueTime has passed, the content is shown at once and running is cleared.
			// Otherwise ViewPostTask gets root after the remaining time; for example, 2500 ms
			// early gives a 2500 ms delay.
			if (TimerState.dueTime - diff < 0) {
				setContentView(root);
				Settings.running = false;
			} else {
				delay = TimerState.dueTime - diff;
				// Posted on the window's view: from Android 7 a view outside any window (root, until
				// this task sets it) runs nothing posted to it.
				getWindow().getDecorView().postDelayed(new ViewPostTask(this, root), delay);
			}
			AlarmController.setupWindow(this);
			volumeSnoozes = PreferenceManager
					.getDefaultSharedPreferences(CountdownApplication.appContext)
					.getBoolean(SettingKey.volume_snoozes.name(), false);

			// The hardware volume keys change the stream in Settings.volumeStream while this
			// screen is in front.
			setVolumeControlStream(Settings.volumeStream);
		}
		// Posted on every create, including the stale case that finished above.
		CountdownManager.postMessage(2, Integer.valueOf(100));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A returning screen cancels any recheck or re-alert that onStop or onDestroy posted.
		SoundHandler.removeCallbacks(alertTask);
		SoundHandler.removeCallbacks(checkTask);

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Marks that the alert has been in front. onPause and onStop act on it.
			Settings.setAlertInFront(true);
		}
		// Runs on focus gain and on focus loss alike, so the alarm wake lock is released once the
		// window is up.
		WakeLockManager.releaseLock(WakeLockReason.IN_ALARM);
		WakeLockManager.onAlarmStopped();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.fade_out);
		// If the alert has been in front and the screen is now off, the pause counts as an answer.
		// It snoozes when volume snoozing is on and a snooze period exists, and dismisses
		// otherwise. If the alert never reached the front, pauseTask is queued instead.
		if (Settings.isAlertInFront()) {
			if (!AlarmController.isScreenOn()) {
				if (volumeSnoozes && TimerState.snoozePeriod > 0) {
					snoozeAlarm();
				} else {
					dismissAlarm(false);
				}
			}

		} else {
			if ((Settings.screenOn || Settings.screenOff)
					&& !Settings.running) {
				MainThreadRunner.runLater(pauseTask);
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		MainThreadRunner.cancel(pauseTask);
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Any pending recheck is replaced by a single alertTask, posted 1000 ms after the screen
		// is destroyed.
		SoundHandler.removeCallbacks(alertTask);
		SoundHandler.removeCallbacks(checkTask);
		SoundHandler.postDelayed(alertTask, 1000);

		WakeLockManager.releaseProximityLock();
		WakeLockManager.releaseAllLocks();

		WakeLockManager.onScreenChanged();

		WakeLockManager.onScreenChanged();

		// The count-up ticks for this screen only; snooze, dismiss and repeat may have cancelled it.
		countdownTimer.cancel();

		super.onDestroy();
	}

	/**
	 * Acts on Settings.bannerType. Types 1 and 2 open a store page, trying the market: scheme
	 * first and the web page if no activity handles it. Type 3 asks for a rating, and any other
	 * value opens a share chooser. Every case then dismisses the alert and sets the type to -2, so
	 * the banner is not shown again.
	 */
	protected final void openBannerAction() {

		if (Settings.bannerType == 1) {

			Intent i;
			try {
				i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.telsator.countdown"));
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.telsator.countdown"));
				startActivity(i);
			}
			Tracker t = EasyTracker
					.getInstance(CountdownApplication.appContext);

			if (t != null) {
				t.send(MapBuilder
						.createEvent("banner", "update",
								"https://developers.google.com/analytics")
						.build());
			}

		} else if (Settings.bannerType == 2) {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse((("market://details?id=" + Settings.bannerPackage)))));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse((("http://play.google.com/store/apps/details?id=" + Settings.bannerPackage)))));
			}

			Tracker t = EasyTracker

			.getInstance(CountdownApplication.appContext);

			if (t != null) {
				t.send(MapBuilder
						.createEvent("banner", "get_pro",
								"https://developers.google.com/analytics")
						.build());
			}

		} else if (Settings.bannerType == 3) {
			RatingHelper.rateApp(this, true);
		} else {

			// Set before startActivity, so onStop, which runs when the chooser covers this screen,
			// does not schedule a recheck.
			dismissed = true;

			Intent share_intent = new Intent(Intent.ACTION_SEND);
			share_intent.setType("text/plain");

			// Keeps the chooser out of the task when the app is relaunched from the launcher.
			share_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			share_intent.putExtra(Intent.EXTRA_SUBJECT,
					StringResources.getString(R.string.alert_cool_app));
			share_intent
					.putExtra(
							Intent.EXTRA_TEXT,
							(("https://play.google.com/store/apps/details?id=com.telsator.countdown")));
			startActivity(Intent.createChooser(share_intent,
					StringResources.getString(R.string.alert_how_to_share)));
			Tracker t = EasyTracker
					.getInstance(CountdownApplication.appContext);

			if (t != null) {
				t.send(MapBuilder
						.createEvent("banner", "share",
								"https://developers.google.com/analytics")
						.build());
			}
		}

		dismissAlarm(false);

		Settings.bannerType = -2;
	}

	/**
	 * Ends this alert and runs the same interval again. It stops the sound and timers, resets the
	 * snooze count and dueTime, then passes the interval to the main screen as the rollback extra.
	 */
	final void repeatAlarm() {
		dismissed = true;

		CountdownManager.postMessage(5, null);

		stopAlarmServices(false);

		// Only a countdown longer than 2000 ms counts towards the rating launch count.
		if (TimerState.totalTime > 2000) {
			RatingHelper.updateLaunchCount();
		}

		CountdownManager.updateDigitCells(TimerState.snoozePeriod);

		TimerState.snoozeCount = 0;
		// A dueTime of 0 means no alarm is set. loadSettings derives running from dueTime > 0.
		TimerState.dueTime = 0;

		CountdownManager.getInstance().runAsyncInit();

		// The main screen starts the same duration again, as it does for a history entry.
		startActivity(new Intent(CountdownAlert.this,
				CountdownActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("rollback", "" + TimerState.interval));
		finish();
	}

	/**
	 * Moves dueTime forward by whole snooze periods until it lies in the future, schedules the
	 * alarms and alert service again, rebuilds the alert text and closes the screen. The early
	 * return when snoozing is off also keeps the division below from dividing by zero.
	 */
	final void snoozeAlarm() {
		if (TimerState.snoozePeriod == 0) {
			return;
		}
		dismissed = true;

		Settings.resumed = true;

		// skip every snooze period that has already passed
		TimerState.totalTime = (System.currentTimeMillis() - TimerState.dueTime)
				/ TimerState.snoozePeriod + 1;
		// For now totalTime holds a count of periods. Example: with snoozePeriod 300000 and 700000
		// ms late, 700000 / 300000 + 1 = 3. dueTime moves 900000 ms and lands 200000 ms ahead, and
		// snoozeCount grows by 3.
		TimerState.snoozeCount += TimerState.totalTime;
		TimerState.dueTime += TimerState.totalTime * TimerState.snoozePeriod;

		// totalTime becomes a length of time again: from the original start to the new due time.
		TimerState.totalTime = TimerState.dueTime - TimerState.startTime;

		CountdownManager.getInstance().setRemainingTime(TimerState.totalTime);

		// Running is set again before the texts and alarms below are built from the new state.
		Settings.running = true;
		String snoozeText = CountdownManager.getInstance().getSnoozeText();
		CountdownManager.postMessage(4, null);
		CountdownManager.getInstance().showStatusMessage(snoozeText);

		// The next alert's text is rebuilt from the total-time string and this new finish time.
		TimerState.finishTimeText = CountdownManager.getInstance().getAlarmText();

		TimerState.alertText = TimerState.totalTimeString + '\n'
				+ StringResources.getCachedString(R.string.finished) + " "
				+ TimerState.finishTimeText;

		CountdownManager.getInstance().runAsyncInit();

		ErrorReporter.setKey("service_lifecycle", "start from snooze");

		// scheduleAlarms and startAlertService read the new dueTime, so they must follow the
		// update above.
		CountdownApplication.getInstance().scheduleAlarms();
		CountdownApplication.getInstance().startAlertService();

		// Passing true skips the loader run that dismiss and repeat trigger.
		stopAlarmServices(true);

		Settings.setAlertInFront(false);

		finish();
	}

	/**
	 * Ends the countdown. It stops the sound and timers, clears dueTime and running, and cancels
	 * the scheduled broadcasts and the alert service. With gotoAdvanced it opens the main screen
	 * with a notice; otherwise it drops the keep-screen-on flag. Either way the activity finishes.
	 */
	final void dismissAlarm(boolean gotoAdvanced) {

		ErrorReporter.setKey("service_lifecycle", "stop from dismiss");

		dismissed = true;

		CountdownManager.postMessage(3, null);

		stopAlarmServices(false);

		if (TimerState.totalTime > 2000) {
			RatingHelper.updateLaunchCount();
		}

		// The digit cells show the full interval again.
		CountdownManager.updateDigitCells(TimerState.interval);

		TimerState.snoozeCount = 0;
		TimerState.dueTime = 0;

		CountdownManager.getInstance().runAsyncInit();

		Settings.running = false;

		((CountdownApplication) getApplication()).cancelAlarms();
		((CountdownApplication) getApplication()).stopAlertService();

		Settings.setAlertInFront(false);

		if (gotoAdvanced) {
			startActivity(new Intent(CountdownAlert.this,
					CountdownActivity.class));
			CountdownManager.getInstance().showStatusMessage(
					StringResources.getString(R.string.toast_long_dismiss));
		} else {
			Window window = getWindow();
			if (window != null) {
				// The same keep-screen-on flag that onCreate added.
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		finish();
	}

	/**
	 * Runs the dismiss as a DismissTask through MtaAsyncHandler instead of on the calling thread.
	 */
	final void dismissInBackground(boolean gotoAdvanced) {
		MtaAsyncHandler.post(new DismissTask(this, gotoAdvanced));
	}

	/**
	 * The teardown that every exit path shares. Cancelling countdownTimer is final, so the
	 * count-up cannot resume on this instance. snooze is true only from snoozeAlarm, which skips
	 * the loader.
	 */
	final void stopAlarmServices(boolean snooze) {
		// Clears the static mute flag so it does not carry over to the next alert.
		AlarmSoundPlayer.muted = false;

		countdownTimer.cancel();

		TimerState.stopped = true;
		Settings.setAlertInFront(false);

		AlarmSoundPlayer.getInstance().stopPlayback();

		AlarmSoundPlayer.getInstance().release();
		AlarmController.finishAlert();

		if (!snooze) {
			CountdownManager.getInstance().executeLoader();
		}
		SoundHandler.removeCallbacks(alertTask);
		SoundHandler.removeCallbacks(checkTask);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With volume snoozing on and a snooze period set, the release of any key snoozes. All
		// other key events return false without going through the activity's default handling.
		if (volumeSnoozes && TimerState.snoozePeriod != 0) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				snoozeAlarm();
				return true;
			}
		}

		return false;
	}

	/**
	 * Empty, so back does not close the alert.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onStop() {
		// If the alert went to the background still unanswered, checkTask runs one second later.
		// onStart cancels it if the screen returns first.
		if (Settings.isAlertInFront() && !dismissed) {
			SoundHandler.removeCallbacks(alertTask);
			SoundHandler.removeCallbacks(checkTask);
			SoundHandler.postDelayed(checkTask, 1000);
		}

		super.onStop();

		EasyTracker.getInstance(this).activityStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
