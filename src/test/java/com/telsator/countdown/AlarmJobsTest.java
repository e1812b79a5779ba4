/*
 * Drives the alarm path end to end under Robolectric: a broadcast on the ALARM_ALERT action
 * reaches the app, the CountdownAlert it starts is built and resumed, and the tests press its
 * buttons, feed proximity readings and check the sound player, vibrator, AlarmManager, toasts and
 * the main screen. The timer's state lives in static fields (TimerState, Settings,
 * AlarmSoundPlayer), so setUp resets them before every test. Work is queued on the main looper and
 * on the HandlerThreads of MtaAsyncHandler and SoundHandler, and posted work runs only when a
 * looper is idled, so settle follows each step that posts.
 */
package com.telsator.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telsator.sound.MtaAsyncHandler;
import com.telsator.sound.SoundHandler;
import com.telsator.sound.SoundPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm's jobs from their start (issue 6): the alert at the due moment, the pre-alarm, the
 * sound-problem mark and the first-use instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	private Application app;
	private long now;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Screens of earlier tests take no more messages.
		CountdownManager.clearHandler();
		CountdownManager.setHandler(null);
		// Runs what earlier tests left queued before this test's clock and state are set, so stale
		// work cannot overwrite them.
		settle();
		// Puts the shadowed clock at the real time; now is read once after it, and every due
		// moment below is an offset from it.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		now = System.currentTimeMillis();
		// With proximity off the alert opens at once; only the face-down test turns it on.
		Settings.proximityEnabled = false;
		Settings.running = false;
		Settings.preAlarmEnabled = false;
		Settings.setAlertInFront(false);
		TimerState.label = "Tea";
		TimerState.dueTime = now;
		// Five minutes: the snooze test expects dueTime now + 300000 from this value.
		TimerState.snoozePeriod = 300000;
		// The repeat button on the alert follows replay_session; repeatStartsTheSameDurationAgain
		// clicks it.
		TimerState.replaySession = true;
		TimerState.vibrationEnabled = true;
		// The sound player is process-wide: each test starts from a fresh one on its own devices.
		AlarmSoundPlayer.instance = null;
		AlarmSoundPlayer.defaultsLoaded = false;
		AlarmSoundPlayer.vibrator = app.getSystemService(Vibrator.class);
		// Stops whatever an earlier test left playing, so isPlaying starts false.
		SoundPlayer.getInstance().release();
		// Robolectric's streams start at volume 0; a device's alarm stream is up.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
		// The default alarm sound gets a 3000 ms length and no preparation delay, so the shadow
		// player can load and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void alarmAtDueOpensAlertThatSoundsAndDismissStopsIt() throws Exception {
		CountdownAlert alert = alarm(now);
		assertEquals("Tea", text(alert, R.id.alerter_title));
		// A freshly due alarm is under a minute old, so the count-up reads 00:ss.
		assertTrue(text(alert, R.id.alerter_countup).matches("00:\\d\\d"));
		assertTrue(SoundPlayer.getInstance().isPlaying());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

		// DismissClick calls dismissAlarm(false); the stop goes through SoundHandler's thread,
		// hence settle before the checks.
		alert.findViewById(R.id.alerter_dismiss).performClick();
		settle();
		assertTrue(alert.isFinishing());
		assertFalse(SoundPlayer.getInstance().isPlaying());
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		// 0 is the no-alarm value of dueTime.
		assertEquals(0, TimerState.dueTime);
		assertFalse(Settings.running);
	}

	@Test
	public void alertOpenedBeforeItsDueMomentShowsItsContentThen() throws Exception {
		CountdownAlert alert = alarm(now + 60000);
		// Sixty more seconds on the main looper let any view post timed to the due moment run
		// before the title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("Tea", text(alert, R.id.alerter_title));
	}

	@Test
	public void snoozeMovesTheDueMomentOnAndSetsTheAlarmsAgain() throws Exception {
		// A start one minute before due lets totalTime be checked as due minus start: (now +
		// 300000) − (now − 60000) = 360000.
		TimerState.startTime = now - 60000;
		CountdownAlert alert = alarm(now);
		alert.findViewById(R.id.alerter_snooze).performClick();
		settle();
		assertTrue(alert.isFinishing());
		assertEquals(now + 300000, TimerState.dueTime);
		assertEquals(360000, TimerState.totalTime);
		// The next alarm set fires 3000 ms ahead of the new due moment: now + 300000 − 3000 = now
		// + 297000.
		assertEquals(now + 297000, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
		assertFalse(SoundPlayer.getInstance().isPlaying());
	}

	/** Native graphics: the wheels' frames run in a visible window. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterSnoozeTheMainScreenOffersStop() throws Exception {
		ActivityController<CountdownActivity> main = launch();
		// A rollback of 1000 starts a one-second countdown; a negative value is a time of day, as
		// in the first-use test.
		main.newIntent(new Intent(app, CountdownActivity.class).putExtra("rollback", "1000"));
		// the wheels' frames reach the due moment, on the wall clock
		for (int i = 0; i < 300 && Settings.running; i++) {
			// Real sleep as well as 16 ms frame steps, up to 300 rounds (about 3 s of sleeping),
			// until the wheels' frames clear Settings.running.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertFalse(Settings.running);
		// The due moment of the countdown just ended, so alarm idles only for what is left of it.
		CountdownAlert alert = alarm(TimerState.dueTime);
		alert.findViewById(R.id.alerter_snooze).performClick();
		settle();
		// A snoozed alarm runs again, so the main screen's menu offers stop.
		assertTrue(shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_stop).isVisible());
	}

	@Test
	public void repeatStartsTheSameDurationAgain() throws Exception {
		ActivityController<CountdownActivity> main = launch();
		// interval is the duration as first set; repeat counts it down again, so the new dueTime
		// is at least now + 120000, more if the clock has moved on.
		TimerState.interval = 120000;
		CountdownAlert alert = alarm(now);
		alert.findViewById(R.id.alerter_repeat).performClick();
		settle();
		assertTrue(alert.isFinishing());
		// The main screen under the alert takes the intent (single top, cleared above it).
		Intent back = shadowOf(alert).getNextStartedActivity();
		assertEquals(CountdownActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		// Delivered to the launched screen rather than a new one, as the single-top flag asks.
		main.newIntent(back);
		settle();
		assertTrue(Settings.running);
		assertTrue(TimerState.dueTime >= now + 120000);
	}

	@Test
	public void longDismissOpensTheMainScreenAndSaysSo() throws Exception {
		launch();
		CountdownAlert alert = alarm(now);
		// DismissLongClick calls dismissAlarm(true), which also starts the main screen and shows
		// the toast checked below.
		alert.findViewById(R.id.alerter_dismiss).performLongClick();
		settle();
		assertTrue(alert.isFinishing());
		assertEquals(CountdownActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lateAlarmsReadMissedOrClose() throws Exception {
		TimerState.alertText = "5 minutes";
		// Two minutes late: alarm idles for max(0, −120000) = 0 ms, and the alert text is marked
		// missed.
		alarm(now - 120000);
		assertTrue(TimerState.alertText.startsWith("Missed: "));

		// Over 30 minutes after the due moment the broadcast is dropped, and an alert opening that
		// late (as the face-down phone's does, 30 minutes on) closes at once.
		TimerState.dueTime = now - 1860000;
		// 1860000 ms is 31 minutes, just past the 30-minute limit, so no activity is started.
		app.sendBroadcast(alarmIntent(TimerState.dueTime));
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
		CountdownAlert alert = Robolectric.buildActivity(CountdownAlert.class,
				new Intent(app, CountdownAlert.class)).setup().get();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void phoneFaceDownRingsWithoutAlertUntilTakenUp() throws Exception {
		Settings.proximityEnabled = true;
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Range 5: a reading of 0 below it is near (covered), a reading of 5 is far.
		shadowOf(sensor).setMaximumRange(5);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(sensor);
		// With the keyguard locked, AlarmController.isSuppressed is false, so the proximity sensor
		// is used.
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		// Due one second on; idle runs the receiver that registers for the sensor.
		app.sendBroadcast(alarmIntent(now + 1000));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { 0 }).build());
		// Two seconds pass the due moment while covered: the alarm sounds, as AlarmDueRunnable
		// does, and no alert starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(SoundPlayer.getInstance().isPlaying());

		// A far reading means the phone was taken up; the alert activity is then started.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { 5 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertEquals(CountdownAlert.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void soundThatCannotPlayGivesTheErrorToneAndMarksTheMainScreen() throws Exception {
		CountdownActivity activity = launch().get();
		// The chosen sound cannot be loaded, and the default alarm throws too, so no sound plays
		// at all.
		CountdownManager.getInstance().putStringPref(PrefKey.alarm, "content://media/internal/audio/media/99");
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new java.io.IOException("no default alarm either"));
		alarm(now);
		// The first tone played is the NACK error tone standing in for the alarm.
		assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());
		View mark = activity.findViewById(R.id.sound_problem);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// A touch on the mark shows what went wrong and hides the mark.
		touch(mark);
		assertEquals("The alarm sound could not be loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, mark.getVisibility());
	}

	@Test
	public void aSoundOnlyTheRingtoneCanPlayRingsWithoutAnotherErrorToast() throws Exception {
		CountdownManager.getInstance().putStringPref(PrefKey.alarm, "content://media/internal/audio/media/7");
		// the app's media player can't open the sound; the system's ringtone player can
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (StackTraceElement e : new Throwable().getStackTrace())
				if (e.getClassName().equals(SoundPlayer.class.getName()))
					return null;
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		alarm(now);
		assertTrue(AlarmSoundPlayer.instance.ringtone.isPlaying());
		// the player's failure is told once, and nothing more is tried
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void lowVolumeAndASilentSoundMarkTheMainScreen() throws Exception {
		// 2 on the alarm stream, against 7 in setUp, counts as low.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		CountdownManager.getInstance().putStringPref(PrefKey.alarm, "");
		CountdownActivity activity = launch().get();
		// A six-second countdown, so the service's tick reaches the last seconds within the loop
		// below.
		Settings.duration = 6000;
		Settings.displayHidden = false;
		shadowOf(activity).clickMenuItem(R.id.menu_start);
		settle();
		View mark = activity.findViewById(R.id.sound_problem);
		assertEquals(View.VISIBLE, mark.getVisibility());
		touch(mark);
		assertEquals("The alarm volume is low", ShadowToast.getTextOfLatestToast());

		// A few seconds before the due moment the service's tick loads the alarm sound.
		ServiceController<CountdownService> service =
				Robolectric.buildService(CountdownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Up to 500 rounds of 10 ms real sleep (about 5 s) until the mark, hidden by the touch
		// above, shows again.
		for (int i = 0; i < 500 && mark.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			settle();
		}
		// Stops the service's ticks before the next test.
		service.destroy();
		touch(mark);
		assertEquals("The phone is in silent mode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preAlarmPostsTheEarlyWarning() throws Exception {
		CountdownActivity activity = launch().get();
		Settings.preAlarmEnabled = true;
		// Ten minutes, so the pre-alarm at dueTime − 300000 falls five minutes in.
		Settings.duration = 600000;
		Settings.displayHidden = false;
		shadowOf(activity).clickMenuItem(R.id.menu_start);
		settle();
		ScheduledAlarm pre = null;
		// Found by its action among every scheduled alarm; the last match is kept.
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if ("com.telsator.countdown.ALARM_PRE_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				pre = a;
		assertEquals(TimerState.dueTime - 300000, pre.getTriggerAtMs());
		// From Android 8 a receiver named in the manifest gets an alarm's broadcast only if it is named.
		assertEquals(PreAlarmReceiver.class.getName(), shadowOf(pre.operation).getSavedIntent().getComponent().getClassName());
		// Sent directly instead of idling five minutes of clock.
		pre.operation.send();
		settle();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification("com.telsator.countdown.NOTIFICATION", 61324975);
		// The notification's RemoteViews are inflated to read the title text.
		View shown = n.contentView.apply(app, null);
		assertEquals("Countdown ends soon. Tap to open", ((TextView) shown.findViewById(R.id.notify_title)).getText().toString());
	}

	/** Native graphics, as on a device, marks the window visible: the wheels then take touches. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstUseShowsTheInstructionsInTurnUntilComplete() throws Exception {
		// Frames come with the clock, not ahead of it, so the hints' delays hold.
		ShadowChoreographer.setPaused(true);
		// The overlay's thread sets its handler in its own time and the placer's first message is
		// dropped until then: the overlay the placer makes is made ahead here and its thread awaited.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CountdownActivity.class);
		// Only created, so the overlay can be set before start runs the placer.
		ActivityController<CountdownActivity> main = Robolectric.buildActivity(CountdownActivity.class, intent).create();
		main.get().fragment.instructionsOverlay = new InstructionsOverlay(CountdownApplication.appContext);
		// Waits up to 5 s of real time for the overlay's thread to set CountdownManager's handler
		// field.
		for (int i = 0; i < 500 && instructionsHandler() == null; i++)
			Thread.sleep(10);
		main.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		TextView hint = (TextView) main.get().findViewById(R.id.instructions_text);
		// instructions(0) runs the first hint without moving time; instructions(5) lets five
		// seconds pass to the next.
		instructions(0);
		assertEquals("Welcome! Here is a short tour.", hint.getText().toString());
		instructions(5);
		assertEquals("Touch a wheel and scroll it up or down to set the time", hint.getText().toString());

		// A countdown to a time of day three hours on (as the history starts one), then a touch.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 3);
		// A negated time of day, as ConfirmDialogFragment records it: at 17:05 this is −(61200000
		// + 300000) = −61500000.
		main.newIntent(new Intent(app, CountdownActivity.class).putExtra("rollback",
				"-" + (at.get(Calendar.HOUR_OF_DAY) * 3600000L + at.get(Calendar.MINUTE) * 60000L)));
		settle();
		assertTrue(Settings.running);
		// A touch on the wheels while the countdown runs moves the tour on.
		touch(main.get().findViewById(R.id.wheel_place));
		instructions(1);
		assertEquals("Tap Help for more", hint.getText().toString());
		instructions(5);
		assertEquals("Tap Settings for sounds and display options", hint.getText().toString());
		// The finished tour clears the pending flag and stores help_enabled false.
		assertFalse(Settings.instructionsPending);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("help_enabled", true));
	}

	/** Lets the instructions thread handle what it was sent, then the main looper run for some seconds. */
	private static void instructions(int seconds) throws Exception {
		// The instructions thread first, so what it posts to the main looper is queued before time
		// moves there.
		shadowOf(instructionsHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Handler instructionsHandler() throws Exception {
		// Reflection reads the private static field; it stays null until the overlay's thread sets
		// it.
		Field handler = CountdownManager.class.getDeclaredField("handler");
		handler.setAccessible(true);
		return (Handler) handler.get(null);
	}

	private static void touch(View view) {
		// A down and an up at (1,1): dispatchTouchEvent runs the view's touch listeners, which
		// performClick would skip.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Sends the alarm broadcast the app's alarm sends and opens the alert it starts. */
	private CountdownAlert alarm(long due) throws Exception {
		// The explicit package delivers the broadcast to the app's manifest receiver.
		app.sendBroadcast(alarmIntent(due));
		settle();
		// Idles up to the due moment; max keeps late alarms at 0 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due - now)));
		settle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CountdownAlert.class.getName(), started.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible on the started intent.
		CountdownAlert alert = Robolectric.buildActivity(CountdownAlert.class, started).setup().get();
		settle();
		return alert;
	}

	private Intent alarmIntent(long due) {
		return new Intent("com.telsator.countdown.ALARM_ALERT").setPackage(app.getPackageName()).putExtra("due", due);
	}

	/** Opens the main screen the way the launcher does. */
	private ActivityController<CountdownActivity> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CountdownActivity.class);
		// A second of looper time lets posts delayed up to 1 s run before the test goes on.
		ActivityController<CountdownActivity> main = Robolectric.buildActivity(CountdownActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		return main;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the main looper, MtaAsyncHandler's and SoundHandler's threads run what they hold. */
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Each class is named twice: the second pass runs what the first pass's handlers posted to
		// each other's threads.
		for (Class<?> c : new Class<?>[] { MtaAsyncHandler.class, SoundHandler.class, MtaAsyncHandler.class, SoundHandler.class }) {
			Field thread = c.getDeclaredField("thread");
			thread.setAccessible(true);
			shadowOf(((HandlerThread) thread.get(null)).getLooper()).idle();
		}
		// Runs what the background threads posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
