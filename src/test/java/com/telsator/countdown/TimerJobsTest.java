/*
 * Drives the countdown app through Robolectric as a user and the system would: tests launch
 * CountdownActivity through the launcher intent, drag wheels, click menu items, the time dialog
 * and widget views, start or restart CountdownService, or send the boot broadcast. They then check
 * the static Settings and TimerState, the options menu, scheduled alarms, the posted notification
 * and widget views. Work happens on three clocks: MtaAsyncHandler's thread, the main looper with a
 * paused choreographer, and real-time timers. settle() runs them in that order, frames() moves the
 * main clock frame by frame, and await() polls for the real-time work. Statics outlive each test's
 * application, so setUp resets them and tearDown destroys any service a test started.
 */
package com.telsator.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telsator.sound.MtaAsyncHandler;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The timer's jobs from their start (issue 6): launch, set and start, stop and zero, count to a time
 * of day, the widget and the boot broadcast. Native graphics, as on a device, marks the window
 * visible, so that the wheel view's animator (which takes the wheels' touches) is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerJobsTest {

	/**
	 * notification() looks the notification up by this tag together with ID; one posted under any
	 * other pair counts as absent.
	 */
	private static final String TAG = "com.telsator.countdown.NOTIFICATION";
	private static final int ID = 61324975;
	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private static final long HOUR = 3600000L;
	private Application app;
	/**
	 * Set only by startService() or the restart test; it stays null in tests that start no
	 * service, which tearDown checks.
	 */
	private ServiceController<CountdownService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Frames come as the clock moves (frames()) and don't move it on themselves: the progress
		// bar's animation lasts as long as the countdown.
		ShadowChoreographer.setPaused(true);
		// The handler thread is static and so outlives the previous test; draining it before the
		// resets below keeps its leftover work from overwriting them afterwards.
		settle();
		// Cleared so that the wheel columns read by the tests are the ones this test's launch
		// makes.
		Settings.timeUnits = null;
		Settings.running = false;
		Settings.displayHidden = true;
		Settings.duration = 0;
		Settings.overlayOn = false;
		Settings.preAlarmEnabled = false;
		Settings.widgetEnabled = true;
		Settings.bootTime = 0;
		TimerState.dueTime = 0;
		TimerState.totalTime = 0;
		// Cleared so that historyItems.get(0) reads the entry made by this test's start.
		HistoryAdapter.historyItems.clear();
		// the widget parts that CountdownManager keeps from an earlier test's application
		CountdownManager.getInstance().widgetManager = null;
		CountdownManager.getInstance().remoteViews = null;
		CountdownManager.getInstance().widgetChecked = false;
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void launcherOpensIdleMainScreenAndFirstLaunchIsStored() throws Exception {
		CountdownActivity activity = launch();

		// Every column starts at index 0, so nothing is set on a fresh launch.
		for (WheelColumn column : Settings.timeUnits)
			assertEquals(0, column.selectedIndex);
		assertTrue(activity.findViewById(R.id.countdown_view).isShown());
		View bar = activity.getActionBar().getCustomView();
		assertTrue(bar.findViewById(R.id.custom_button_pref).hasOnClickListeners());
		assertTrue(bar.findViewById(R.id.custom_button_help).hasOnClickListeners());
		// With nothing on the wheels, start-to is the only one of the four items shown.
		assertMenu(activity, R.id.menu_start_to);
		assertNotNull(Settings.uuid);
		// The uuid in memory must match the one stored in the default preferences.
		assertEquals(Settings.uuid, PreferenceManager.getDefaultSharedPreferences(app).getString("uuid", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("date_firstlaunch", 0) > 0);
	}

	@Test
	public void dragSetsTimeAndStartCountsDown() throws Exception {
		// Turned on so that the service builds the overlay whose text is compared at the end.
		Settings.overlayOn = true;
		CountdownActivity activity = launch();
		drag(activity, 3, 5);
		// Dragging column 3 by five items gives 300,000 ms, five minutes.
		assertEquals(300000L, Settings.duration);
		assertEquals("5 minutes", text(activity, R.id.status_text));
		assertMenu(activity, R.id.menu_start, R.id.menu_zero);

		// now is read before the click, and the due time must lie within 500 ms of now plus five
		// minutes.
		long now = System.currentTimeMillis();
		shadowOf(activity).clickMenuItem(R.id.menu_start);
		settle();
		assertMenu(activity, R.id.menu_stop);
		assertEquals(now + 300000L, TimerState.dueTime, 500);
		assertTrue(text(activity, R.id.alarm_text).startsWith("Ends at "));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		// The alarm is scheduled 3,000 ms before the due time.
		assertEquals(TimerState.dueTime - 3000, alarm.getTriggerAtMs());
		assertEquals(300000L, HistoryAdapter.historyItems.get(0).millis);

		startService();
		await(() -> notification() != null);
		View shown = notification().contentView.apply(app, null);
		String left = text(shown, R.id.notify_text), percent = text(shown, R.id.notify_percent);
		// The service ticks within the first minute of a five-minute countdown, so the time left
		// reads 04:00 to 04:59.
		assertTrue(left, left.matches("04:[0-5]\\d"));
		// Elapsed seconds are 60 minus the seconds shown, out of 300, so the percent is elapsed
		// divided by 3. For example, 04:57 means 3 s elapsed and 1%, with a tolerance of 1.
		assertEquals((60 - Integer.parseInt(left.substring(3))) / 3.0, Integer.parseInt(percent.replace("%", "")), 1);
		assertEquals(left, service.get().overlayText.getText().toString());
	}

	@Test
	public void stopEndsCountdownAndZeroClearsWheels() throws Exception {
		CountdownActivity activity = countFiveMinutes();

		shadowOf(activity).clickMenuItem(R.id.menu_stop);
		settle();
		// Stopping the countdown must ask the system to stop CountdownService.
		assertEquals(CountdownService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		// The service removes the notification and stops itself on its own thread, so this polls
		// instead of checking once.
		await(() -> notification() == null && shadowOf(service.get()).isStoppedBySelf());
		// The wheels went back to zero: the menu offers the start to a time of day.
		assertMenu(activity, R.id.menu_start_to);

		drag(activity, 5, 3);
		assertMenu(activity, R.id.menu_start, R.id.menu_zero);
		shadowOf(activity).clickMenuItem(R.id.menu_zero);
		// The frames give the wheels time to turn back before selectedIndex is read.
		frames(60);
		assertEquals(0, Settings.timeUnits[5].selectedIndex);
		assertEquals(0L, Settings.duration);
		assertEquals("", text(activity, R.id.status_text));
		assertMenu(activity, R.id.menu_start_to);
	}

	@Test
	public void startToCountsDownToTimeOfDayToday() throws Exception {
		long now = System.currentTimeMillis();
		CountdownActivity activity = startTo(now + 2 * HOUR);
		assertMenu(activity, R.id.menu_stop);
		// The picker holds only hours and minutes. If the due time is the picked minute with its
		// seconds dropped, it lies 0 to 60 s short of two hours, so the check expects 2 h minus 30
		// s, plus or minus 31 s.
		assertEquals(2 * HOUR - 30000, TimerState.dueTime - now, 31000);
		assertTrue(text(activity, R.id.alarm_text).startsWith("Ends at "));
		settle();
		// The service's start intent carries the due time as its "due" extra.
		assertEquals(TimerState.dueTime, shadowOf(app).getNextStartedService().getLongExtra("due", 0));
	}

	@Test
	public void startToTimePassedCountsToTomorrow() throws Exception {
		// A time of day two hours past can only be reached tomorrow, about 22 hours on.
		long now = System.currentTimeMillis();
		startTo(now - 2 * HOUR);
		// 22 hours on, give or take a daylight saving change
		assertEquals(22 * HOUR, TimerState.dueTime - now, HOUR + 60000);
	}

	@Test
	public void widgetShowsZeroThenTimeLeftAndOpensHistoryOrCountdown() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget places an instance of the provider with that layout, and getViewFor gives
		// the view the shadow built for it.
		View placed = widgets.getViewFor(widgets.createWidget(CountdownAppWidgetProvider.class, R.layout.countdown_appwidget));
		assertEquals("00:00", text(placed, R.id.aw_chronometer));
		// With no countdown running, tapping the widget opens the history.
		placed.performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		countFiveMinutes();
		// what the ticks hand to AppWidgetManager.updateAppWidget(provider, views), which the
		// shadow does not keep
		View shown = CountdownManager.getInstance().remoteViews.apply(app, null);
		View notified = notification().contentView.apply(app, null);
		// The widget and the notification show the same time left and percent.
		assertEquals(text(notified, R.id.notify_text), text(shown, R.id.aw_chronometer));
		assertEquals(text(notified, R.id.notify_percent),
				((ProgressBar) shown.findViewById(R.id.aw_progressBar)).getProgress() + "%");
		// Started activities are queued in the shadow; clearing them makes the next read return
		// the one opened by this tap.
		shadowOf(app).clearNextStartedActivities();
		shown.performClick();
		assertEquals(CountdownActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootBroadcastRecordsBootTime() throws Exception {
		long before = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		// The stored boot time must not be earlier than the moment before the broadcast.
		assertTrue(Settings.bootTime >= before);
	}

	@Test
	public void restartedServiceWithoutDueCountsToStoredDue() throws Exception {
		countFiveMinutes();
		long due = TimerState.dueTime;
		service.destroy();
		// the process is gone: the system restarts the sticky service with no intent
		TimerState.dueTime = 0;
		Settings.running = false;
		((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();
		// A null intent with start id 2 is what a sticky restart delivers; the due time must then
		// come from what the app stored earlier.
		service = Robolectric.buildService(CountdownService.class, null).create().startCommand(0, 2);
		await(() -> notification() != null);
		assertEquals(due, TimerState.dueTime);
		assertTrue(Settings.running);
	}

	@Test
	public void notificationTapReopensRunningCountdown() throws Exception {
		countFiveMinutes();
		// The PendingIntent's saved intent is what a tap on the notification would send.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		CountdownActivity reopened = Robolectric.buildActivity(CountdownActivity.class, tap).setup().get();
		frames(60);
		assertMenu(reopened, R.id.menu_stop);
		assertEquals("5 minutes", text(reopened, R.id.status_text));
		assertTrue(text(reopened, R.id.alarm_text).startsWith("Ends at "));
	}

	/** Sets five minutes on the wheels, starts them and lets the service tick once. */
	private CountdownActivity countFiveMinutes() throws Exception {
		CountdownActivity activity = launch();
		drag(activity, 3, 5);
		// No settle() here, because startService() settles first so that the start request reaches
		// the shadow.
		shadowOf(activity).clickMenuItem(R.id.menu_start);
		startService();
		await(() -> notification() != null);
		return activity;
	}

	/** Chooses Start-to with nothing on the wheels, sets the dialog's picker to the time and confirms. */
	private CountdownActivity startTo(long time) throws Exception {
		CountdownActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_start_to);
		// The Start-to dialog is shown by a DialogFragment under the tag "dialog".
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.confirm_time);
		// Only hour and minute are set, so the seconds of time are dropped.
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return activity;
	}

	private CountdownActivity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// Fails at once if the manifest's launcher activity is another class.
		assertEquals(CountdownActivity.class.getName(), info.activityInfo.name);
		CountdownActivity activity = Robolectric.buildActivity(CountdownActivity.class,
				intent.setClassName(app, info.activityInfo.name)).setup().get();
		frames(60);
		return activity;
	}

	/** Drags a wheel column up by a number of items, the way a finger does, and lets it settle. */
	private static void drag(CountdownActivity activity, int column, int items) {
		View place = activity.findViewById(R.id.wheel_place);
		// x is the middle of the column in wheel_place's coordinates: the column's origin, plus
		// the wheels' left edge, plus half an item width.
		float x = Settings.timeUnits[column].originX + Settings.wheelsLeft + WheelColumn.itemWidth / 2f;
		// The touch starts at the vertical middle and ends items rows higher; for example, 5 items
		// move it up 5 times itemHeight.
		float y = WheelColumn.viewHeight / 2f, to = y - items * WheelColumn.itemHeight;
		long t = SystemClock.uptimeMillis();
		// Down, move and up are spaced half a second apart in event time, as a finger moves.
		place.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		place.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, to, 0));
		place.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
		frames(60);
	}

	/** Starts the service the app asked for, with the intent it sent. */
	private void startService() throws Exception {
		settle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CountdownService.class.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1 stand for a first ordinary start.
		service = Robolectric.buildService(CountdownService.class, intent).create().startCommand(0, 1);
	}

	private static void assertMenu(CountdownActivity activity, int... shown) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// All four items are checked. An item must be visible exactly when its id is in shown, and
		// its title names it in a failure.
		int[] all = { R.id.menu_stop, R.id.menu_start, R.id.menu_start_to, R.id.menu_zero };
		for (int id : all) {
			boolean expected = false;
			for (int s : shown)
				expected |= s == id;
			assertEquals(menu.findItem(id).getTitle().toString(), expected, menu.findItem(id).isVisible());
		}
	}

	private static String text(CountdownActivity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(AlarmManager.class);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(TAG, ID);
	}

	/** Lets the main looper run for a number of frames. */
	private static void frames(int count) {
		for (int i = 0; i < count; i++)
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/** Lets MtaAsyncHandler's thread and then the main looper run what they hold. */
	private static void settle() throws Exception {
		// The handler's thread is a private static field, so it is read by reflection, with
		// get(null).
		Field thread = MtaAsyncHandler.class.getDeclaredField("thread");
		thread.setAccessible(true);
		shadowOf(((HandlerThread) thread.get(null)).getLooper()).idle();
		// a frame lets a pending layout pass, which holds back the messages posted after it
		frames(2);
	}

	/** Waits for what runs in real time (the service's Timer, AsyncTask), settling as it goes. */
	private static void await(BooleanSupplier done) throws Exception {
		// Polls up to 300 times, 10 ms apart plus each settle, so about three seconds or more; the
		// final assertion fails if the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		assertTrue(done.getAsBoolean());
	}
}
