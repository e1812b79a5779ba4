/*
 * Provides timer and alarm helpers for a countdown app: it turns times into display text
 * (plural-aware duration phrases, clock times, digit arrays for wheel cells), computes alarm due
 * times, and writes the results into the static state held in TimerState and Settings. UI work is
 * requested by posting Message codes, either to a weakly held handler through postMessage or to a
 * strongly held one through sendMessageIfActive. A screen must register its handler with
 * setWeakHandler or setHandler first, or those messages are silently dropped. Preference reads go
 * straight to the default SharedPreferences, but writes use the instance's prefs field, so
 * initPrefs must run before any put*Pref call. It also drives the home-screen widget's RemoteViews
 * and builds diagnostic strings of version and screen data.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.telsator.sound.MtaAsyncHandler;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CountdownManager {

  /**
   * Serves as the monitor in addAdvertisedFeature, so the read, check and append on the feature
   * list run one caller at a time.
   */
  private static final String className = CountdownManager.class.getName();
  /** A time of day, with abbreviated names. */
  private static final int TIME_FORMAT = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
  /**
   * Created on the first getInstance call and reused after that.
   */
  static CountdownManager instance = null;
  /**
   * Stays null until initPrefs runs, and every put*Pref method dereferences it.
   */
  SharedPreferences prefs = null;
  PreferenceManager preferenceManager;
  /**
   * Created once in bindPreferences and shared by every bound preference.
   */
  Preference.OnPreferenceChangeListener changeListener = null;

  public static CountdownManager getInstance() {
    if (instance == null) {
      instance = new CountdownManager();
    }

    return instance;
  }

  public final void initPrefs() {
    prefs = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext);
  }

  /**
   * Strong reference used only by sendMessageIfActive; it stays set until releaseHandler.
   */
  private static Handler handler = null;
  /**
   * Weak reference used by postMessage, so a screen's handler can still be collected while
   * registered, after which its messages are dropped.
   */
  private static WeakReference<Handler> handlerRef = null;

  public static void setWeakHandler(Handler _handler) {
    handlerRef = new WeakReference<>(_handler);
  }

  /**
   * Removes every pending callback and message from the weak handler (a null token matches all of
   * them) before dropping it, so nothing queued is delivered afterwards. The strong handler is
   * left as it is.
   */
  public static void clearHandler() {
    if (handlerRef != null) {
      Handler h = handlerRef.get();
      if (h != null) {
        h.removeCallbacksAndMessages(null);
      }
      handlerRef.clear();
      handlerRef = null;
    }
  }

  /**
   * Drops both references but leaves any messages already queued on those handlers.
   */
  public static void releaseHandler() {
    if (handlerRef != null) {
      handlerRef.clear();
      handlerRef = null;
    }
    if (handler != null) {
      handler = null;
    }
  }

  /**
   * Returns without effect when no weak handler is registered or it has been collected.
   */
  public static void postMessage(int what, Object obj) {
    if ((handlerRef == null) || (handlerRef.get() == null)) {
      return;
    }
    Message msg = Message.obtain();
    msg.what = what;
    msg.obj = obj;
    // A zero delay enqueues the message on the handler's looper like sendMessage; it is not
    // handled inline on the calling thread.
    handlerRef.get().sendMessageDelayed(msg, 0);
  }

  /**
   * Attaches one shared listener to each preference whose key equals the name of a PrefKey,
   * SettingKey or CounterKey constant. Calling this again reuses the same listener and only
   * replaces the bound PreferenceManager.
   */
  public final void bindPreferences(PreferenceManager preferenceManager) {
    this.preferenceManager = preferenceManager;
    if (this.changeListener == null) {
      this.changeListener = new PreferenceChangeListener();
    }
    Preference.OnPreferenceChangeListener listener = this.changeListener;

    PreferenceManager pm = this.preferenceManager;
    if (pm != null) {
      for (PrefKey key : PrefKey.values()) {
        bindListener(key.name(), listener);
      }
      for (SettingKey key : SettingKey.values()) {
        bindListener(key.name(), listener);
      }
      for (CounterKey key : CounterKey.values()) {
        bindListener(key.name(), listener);
      }
    }
  }

  private void bindListener(String key, Preference.OnPreferenceChangeListener listener) {
    // Keys with no matching Preference on the current screen are skipped.
    Preference preference = this.preferenceManager.findPreference(key);
    if (preference != null)
      preference.setOnPreferenceChangeListener(listener);
  }

  static void setHelpMode(CountdownManager manager, boolean enabled) {
    // Enabling stores Settings.helpStartCounter both in prefs and in Settings, and resets all 8
    // help-step flags. Disabling stores 0 in both.
    manager.putLongPref(CounterKey.help_start_counter, enabled ? Settings.helpStartCounter : 0L);
    Settings.helpStartCounter = enabled ? Settings.helpStartCounter : 0L;
    Settings.instructionsPending = enabled;
    if (enabled) {
      Settings.flags = new boolean[8];
    }
    // The handler receives the new state as a Boolean in msg.obj.
    postMessage(11, Boolean.valueOf(enabled));
  }

  /**
   * The first snooze uses one formatted string; later ones put the count on a first line and the
   * period on a second. snoozePeriod is in ms and is cut to whole minutes, so 90000 ms shows as 1.
   */
  public static String getSnoozeText() {
    if (TimerState.snoozeCount == 1) {
      return String.format(
          com.telsator.sound.StringResources.getCachedString(R.string.toast_snoozing),
          new Object[] { Long.valueOf(TimerState.snoozePeriod / 60000) });
    }
    String line1 = com.telsator.sound.StringResources.getCachedString(R.string.toast_snoozing_again_a) + " "
        + TimerState.snoozeCount + "\n";
    String line2 = String.format(
        com.telsator.sound.StringResources.getCachedString(R.string.toast_snoozing_again_b), new Object[] { Long
            .valueOf(TimerState.snoozePeriod / 60000) });

    return line1 + line2;
  }

  public static String getRepeatText() {
    // repeatCount is shown plus one, so a count of 0 is displayed as 1.
    return String.format(com.telsator.sound.StringResources.getCachedString(R.string.toast_repeating),
        new Object[] { Integer.valueOf(TimerState.repeatCount + 1) });
  }

  public static String getAlarmText() {
    // Goes through formatTime, so the weekday appears when more than a day remains.
    return com.telsator.sound.StringResources.getCachedString(R.string.at) + " "
        + formatTime(TimerState.dueTime);
  }

  public static String formatTime(long time) {
    if (CountdownApplication.appContext != null) {
      // For more than one day remaining, the weekday is shown along with the time. This depends on
      // TimerState.remainingTime, not on the time argument.
      if (TimerState.remainingTime > 86400000) {
        return DateUtils.formatDateTime(CountdownApplication.appContext, time, TIME_FORMAT | DateUtils.FORMAT_SHOW_WEEKDAY);
      }

      return DateUtils.formatDateTime(CountdownApplication.appContext, time, TIME_FORMAT);
    }

    // Without an app context, falls back to the default locale's medium time format and never
    // shows the weekday.
    return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(time));
  }

  public static String describeAlarmTime(int alarmHour, int alarmMinute) {
    Calendar cal = Calendar.getInstance();
    // The DST offset is compared after adding a day, so the zone name is added only when DST
    // differs between now and the alarm day.
    int origTZOffset = cal.get(Calendar.DST_OFFSET);

    long currentTime = System.currentTimeMillis();
    // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. Seconds become 0, but
    // milliseconds keep their value from getInstance, so an alarm at the current minute counts as
    // past once any second of that minute has gone by.
    cal.set(cal.get(1), cal.get(2), cal.get(5), alarmHour, alarmMinute, 0);
    long alarmTime = cal.getTimeInMillis();

    // For example, at 14:30 a request for 09:00 falls before now and rolls to 09:00 tomorrow,
    // while 18:00 stays today.
    if (alarmTime < currentTime) {
      // A time already passed today moves to the same wall-clock time tomorrow, not now plus 24
      // hours, so the duration can be 23 or 25 hours across a DST change.
      cal.add(Calendar.DAY_OF_MONTH, 1);
      alarmTime = cal.getTimeInMillis();
      boolean tzChanged = cal.get(Calendar.DST_OFFSET) - origTZOffset != 0;
      String tzInfo = "";
      if (tzChanged) {
        tzInfo = " " + cal.getTimeZone().getDisplayName(true, TimeZone.SHORT, Locale.getDefault());
      }

      // 00:00 today always lies before now, so midnight lands here and gets its own label instead
      // of "tomorrow".
      return (alarmHour == 0) && (alarmMinute == 0) ? com.telsator.sound.StringResources.getCachedString(R.string.midnight) + ", " + DateUtils.formatDateTime(CountdownApplication.appContext, alarmTime, TIME_FORMAT) + tzInfo : com.telsator.sound.StringResources.getCachedString(R.string.tomorrow) + ", " + DateUtils.formatDateTime(CountdownApplication.appContext, alarmTime, TIME_FORMAT) + tzInfo;
    } else {
      // No day was added here, so the DST offset cannot differ and no zone name is appended.
      return com.telsator.sound.StringResources.getCachedString(R.string.set_alarm_to_today) + ", "
          + DateUtils.formatDateTime(CountdownApplication.appContext, alarmTime, TIME_FORMAT);
    }
  }

  /**
   * Uses the same today-or-tomorrow rollover as describeAlarmTime, but stores the result as the
   * timer's due time, total and remaining time, and display text.
   */
  public static void setAlarmTime(int alarmHour, int alarmMinute) {
    Calendar cal = Calendar.getInstance();

    TimerState.nowTime = System.currentTimeMillis();
    cal.set(cal.get(1), cal.get(2), cal.get(5), alarmHour, alarmMinute, 0);

    TimerState.dueTime = cal.getTimeInMillis();

    if (TimerState.dueTime < TimerState.nowTime) {
      cal.add(Calendar.DAY_OF_MONTH, 1);
      TimerState.dueTime = cal.getTimeInMillis();
    }

    // The gap is at most about one day. Example: now 22:15:30 and alarm 06:00 give a due time of
    // 06:00:00 tomorrow and a total of 7 h 44 min 30 s, ignoring milliseconds.
    TimerState.totalTime = TimerState.dueTime - TimerState.nowTime;

    Settings.duration = TimerState.totalTime;

    // Continuing the example, 27870000 ms splits into 7 hours, 44 minutes and 30 seconds; hours
    // are not wrapped at 24.
    int initHours = (int) (TimerState.totalTime / 3600000L);
    int initMinutes = (int) (TimerState.totalTime % 3600000L / 60000L);
    int initSeconds = (int) (TimerState.totalTime / 1000L % 60L);

    // Nothing has elapsed yet, so the remaining time equals the whole span.
    TimerState.remainingTime = TimerState.totalTime;

    TimerState.displayText = CountdownManager.formatDuration(initHours, initMinutes, initSeconds);

    Settings.setHidden(false);

    // Sends the same message code as requestUpdate, so the screen refreshes with the new values.
    postMessage(60, null);
  }

  public static void requestUpdate() {
    postMessage(60, null);
  }

  /** The time format chosen in the preferences is the idle size level; then the level is worked out anew. */
  public static void reloadSettings() {
    Settings.defaultSizeLevel = Settings.timeFormat;
    updateDisplayMode();
  }

  /**
   * Example: a running timer with 2 h left gets level 1; an idle timer set to 45 min keeps
   * defaultSizeLevel unchanged.
   */
  public static void updateDisplayMode() {
    if (Settings.running) {
      // Thresholds are 36000000 ms (10 h) and 3600000 ms (1 h). A running timer sizes text by the
      // time left, an idle one by the set duration.
      if (TimerState.remainingTime >= 36000000L) {
        Settings.textSizeLevel = Integer.valueOf(2);
      } else if (TimerState.remainingTime >= 3600000L) {
        Settings.textSizeLevel = Integer.valueOf(1);
      } else {
        Settings.textSizeLevel = Integer.valueOf(0);
      }
    } else if (Settings.duration >= 36000000L) {
      Settings.textSizeLevel = Integer.valueOf(2);
    } else if (Settings.duration >= 3600000L) {
      // For idle durations from 1 h up to 10 h, the level is at least 1: a default of 0 or 1
      // becomes 1, and any higher default becomes 2.
      if (Settings.defaultSizeLevel.intValue() <= 1) {
        Settings.textSizeLevel = Integer.valueOf(1);
      } else {
        Settings.textSizeLevel = Integer.valueOf(2);
      }
    } else {
      Settings.textSizeLevel = Settings.defaultSizeLevel;
    }
  }

  public final void runAsyncInit() {
    MtaAsyncHandler.post(new SavePrefsRunnable(this));
  }

  /**
   * Package of the default home-screen activity, resolved on the first getHomeState call and then
   * reused.
   */
  String homePackageName = null;

  // 0: own app or unknown, 1: home screen in front, 2: another app in front
  public final int getHomeState() {
    int ret = 0;

    try {
      if (homePackageName == null) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);

        // Resolves the ACTION_MAIN plus CATEGORY_HOME intent to find the launcher that is
        // currently set as default.
        ResolveInfo res = CountdownApplication.appContext.getPackageManager().resolveActivity(i, 0);

        System.out.print("HOME PKG NAME + " + res.resolvePackageName);

        homePackageName = res.activityInfo.packageName;
      }

      String home = homePackageName;

      String foreground = getForegroundPackage();
      // When the foreground package is unknown, or is this app itself, the result is 0 whatever
      // the home package is.
      if ((foreground == null) || ("com.telsator.countdown".equals(foreground))) {
        ret = 0;
      } else if (home == null) {
        ret = 2;
      } else if (home.equals(foreground)) {
        ret = 1;
      } else {
        ret = 2;
      }
    } catch (SecurityException _t) {
      ret = 2;
    }

    return ret;
  }

  /**
   * Reads the top activity of the most recent task through getRunningTasks(1); it returns null for
   * an empty list, and for any exception after logging it.
   */
  private static String getForegroundPackage() {
    try {
      ActivityManager am = (ActivityManager) CountdownApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);

      List activitiesList = am.getRunningTasks(1);
      if ((activitiesList != null) && (activitiesList.size() > 0)) {
        ComponentName cn = ((ActivityManager.RunningTaskInfo) activitiesList.get(0)).topActivity;
        return cn.getPackageName();
      }
    } catch (Exception _t) {
      ErrorReporter.logException(_t);
    }
    return null;
  }

  public static NotificationManager getNotificationManager() {
    return (NotificationManager) CountdownApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public final void executeLoader() {
    new CancelNotificationTask(this).execute("");
  }

  /**
   * Unlike postMessage, this uses the strong static handler and sends only while Settings.instructionsPending
   * is true and isAlertInFront() is false.
   */
  public static void sendMessageIfActive(int what) {
    if (Settings.instructionsPending) {
      if ((handler == null) || (Settings.isAlertInFront())) {
        return;
      }
      Message msg = Message.obtain();
      msg.what = what;
      msg.obj = null;
      handler.sendMessage(msg);
    }
  }

  /**
   * Held strongly until releaseHandler clears it.
   */
  public static void setHandler(Handler handler) {
    CountdownManager.handler = handler;
  }

  // Splits a time in ms into digits: nums[0..2] hours, nums[3..4] minutes, nums[5..6] seconds, nums[7] millis
  public static void splitTimeDigits(int[] nums, long time) {
    // Example: 3723456 ms gives millis 456, leaving 3723 s. Then seconds ones 3, seconds tens 372
    // % 6 = 0, minutes ones 62 % 10 = 2, minutes tens 6 % 6 = 0, hours ones 1, and the upper hour
    // digits 0. That reads as 01:02:03. Dividing alternately by 10 and 6 works because seconds and
    // minutes run 0–59. nums must hold at least 8 elements.
    nums[7] = ((int) (time % 1000L));

    long n = (time - nums[7]) / 1000L;
    nums[6] = ((int) (n % 10L));

    n = (n - nums[6]) / 10L;
    nums[5] = ((int) (n % 6L));

    n = (n - nums[5]) / 6L;
    nums[4] = ((int) (n % 10L));

    n = (n - nums[4]) / 10L;
    nums[3] = ((int) (n % 6L));

    n = (n - nums[3]) / 6L;
    nums[2] = ((int) (n % 10L));

    n = (n - nums[2]) / 10L;
    nums[1] = ((int) (n % 10L));

    nums[0] = ((int) (n - nums[1])) / 10;
  }

  public static void updateTimeFromCells()
  {
    // Each unit is read from two wheels as tens and ones digits; wheel indices 0,1,3,0,0,0 mean 1
    // h 30 min.
    int h0 = Settings.timeUnits[0].selectedIndex * 10 + Settings.timeUnits[1].selectedIndex;
    int m0 = Settings.timeUnits[2].selectedIndex * 10 + Settings.timeUnits[3].selectedIndex;
    int s0 = Settings.timeUnits[4].selectedIndex * 10 + Settings.timeUnits[5].selectedIndex;
    // When all wheels are at zero, the text is cleared and the display is hidden instead of
    // showing an empty duration.
    if (h0 + m0 + s0 > 0)
    {
      TimerState.displayText = formatDuration(h0, m0, s0);
      Settings.setHidden(false);
    } else {
      TimerState.displayText = "";
      Settings.setHidden(true);
    }
  }

  public static void setRemainingTime(long remainingTime)
  {
    int[] nums = new int[8];
    splitTimeDigits(nums, remainingTime);

    // Only digits 1 to 6 are read, so hours are taken as a two-digit number.
    int h = nums[1] * 10 + nums[2];
    int m = nums[3] * 10 + nums[4];
    int s = nums[5] * 10 + nums[6];

    formatDuration(h, m, s);
    if (remainingTime > 0L)
    {
      int hours = nums[1] * 10 + nums[2];
      int minutes = nums[3] * 10 + nums[4];
      int seconds = nums[5] * 10 + nums[6];
      TimerState.displayText = formatDuration(hours, minutes, seconds);

      // Adds the total snoozed minutes: 2 snoozes of 300000 ms add 10.
      if (TimerState.snoozeCount > 0)
      {
        TimerState.displayText = (TimerState.displayText +
          String.format(com.telsator.sound.StringResources.getCachedString(R.string.center_msg_snoozing), new Object[] { Long.valueOf(TimerState.snoozeCount * TimerState.snoozePeriod / 60000L) }));
      }

      Settings.setHidden(false);
    } else {
      TimerState.displayText = "";

      Settings.setHidden(true);
    }
  }

  /**
   * Builds phrases such as "1 hour, 5 minutes and 3 seconds" on one of three paths: the Russian
   * locale picks plural forms by hand, pre-Honeycomb systems use fixed strings picked by count,
   * and all others use plural resources. Zero units are left out, and when all three are zero the
   * result is an empty string.
   */
  static String formatDuration(int hours, int minutes, int seconds) {
    if ("ru_RU".equals(Locale.getDefault().toString())) {
      StringBuffer sb = new StringBuffer(50);


      if (hours > 0)
      {
        // Counts ending in 0, or from 11 to 19, take the many form; counts ending in 1 take the
        // single form, those ending in 2 to 4 the few form, and 5 to 9 the many form. So 21 gives
        // hour_1, 23 gives hours_few and 12 gives hours_x.
        if ((hours % 10 == 0) || ((hours > 10) && (hours < 20)))
        {
          sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hours_x, hours));
        } else {
          if (hours % 10 == 1){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hour_1, hours));
          }else  if (hours % 10 <= 4){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hours_few, hours));
          }else{
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hours_x, hours));
          }
        }

        // After hours, a comma comes when both minutes and seconds follow, "and" when only one of
        // them follows, and nothing when neither does.
        if ((minutes > 0) && (seconds > 0))
          sb.append(',').append(' ');
        else if ((minutes > 0) || (seconds > 0)) {
          sb.append(' ')
          .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
          .append(' ');
        }
      }
      if (minutes > 0)
      {
        if ((minutes % 10 == 0) || ((minutes > 10) && (minutes < 20)))
        {
          sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minutes_x, minutes));
        } else {
          if (minutes % 10 == 1){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minute_1, minutes));
          }else if (minutes % 10 <= 4){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minutes_few, minutes));
          }else{
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minutes_x, minutes));
          }

        }

        if (seconds > 0)
          sb.append(' ')
          .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
          .append(' ');
      }
      if (seconds > 0)
      {
        if ((seconds % 10 == 0) || ((seconds > 10) && (seconds < 20)))
        {
          sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.seconds_x, seconds));
        } else {

          if (seconds % 10 == 1){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.second_1, seconds));
          }else if (seconds % 10 <= 4){
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.seconds_few, seconds));
          }else{
            sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.seconds_x, seconds));
          }
        }
      }
      sb.trimToSize();
      return sb.toString();
    }
    // On these systems, counts above 4 use the _x form, exactly 2 uses a fixed _2 string, 3 and 4
    // use the _few form, and 1 uses the fixed single string. For example, 3 minutes gives
    // minutes_few and 2 minutes gives minutes_2.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      StringBuffer sb = new StringBuffer(50);
      if (hours > 4)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hours_x, hours));
      }
      else if (hours == 2)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.hours_2));
      }
      else if (hours > 1)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.hours_few, hours));
      }
      else if (hours > 0)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.hour_1));
      }

      if (hours > 0) {
        if ((minutes > 0) && (seconds > 0))
          sb.append(',').append(' ');
        else if ((minutes > 0) || (seconds > 0)) {
          sb.append(' ')
          .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
          .append(' ');
        }
      }
      if (minutes > 4)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minutes_x, minutes));
      }
      else if (minutes == 2)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.minutes_2));
      }
      else if (minutes > 1)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.minutes_few, minutes));
      }
      else if (minutes > 0)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.minute_1));
      }

      // This "and" is added even after hours, which gives the pattern "H, M and S" when all three
      // units are present.
      if ((minutes > 0) && (seconds > 0)) {
        sb.append(' ')
        .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
        .append(' ');
      }
      if (seconds > 4)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.seconds_x, seconds));
      }
      else if (seconds == 2)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.seconds_2));
      }
      else if (seconds > 1)
      {
        sb.append(com.telsator.sound.StringResources.getFormattedString(R.string.seconds_few, seconds));
      }
      else if (seconds > 0)
      {
        sb.append(com.telsator.sound.StringResources.getCachedString(R.string.second_1));
      }
      sb.trimToSize();
      return sb.toString();
    }
    // getQuantityString picks the plural category from the count using the locale's rules, and the
    // count is also passed as the format argument.
    StringBuilder sb = new StringBuilder();
    Resources res = CountdownApplication.appContext.getResources();
    if (hours > 0)
    {
      sb.append(res.getQuantityString(R.plurals.plural_hours, hours, new Object[] { Integer.valueOf(hours) }));
      if ((minutes > 0) && (seconds > 0))
        sb.append(", ");
      else if ((minutes > 0) || (seconds > 0)) {
        sb.append(' ')
        .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
        .append(' ');
      }
    }
    if (minutes > 0)
    {
      sb.append(res.getQuantityString(R.plurals.plural_minutes, minutes, new Object[] { Integer.valueOf(minutes) }));
      if (seconds > 0) {
        sb.append(' ')
        .append(com.telsator.sound.StringResources.getCachedString(R.string.and))
        .append(' ');
      }

    }

    if (seconds > 0) {
      sb.append(res.getQuantityString(R.plurals.plural_seconds, seconds, new Object[] { Integer.valueOf(seconds) }));
    }
    return sb.toString();
  }

  /**
   * Does nothing until the wheels exist. It moves each of the six wheels to its digit from
   * splitTimeDigits and sets redrawWheels so they are drawn again.
   */
  public static void updateDigitCells(long elapsedTime) {
    if ((Settings.timeUnits != null) && (Settings.timeUnits.length > 0) && (Settings.timeUnits[0] != null)) {
      int[] nums = new int[8];

      splitTimeDigits(nums, elapsedTime);

      Settings.timeUnits[0].selectIndex(nums[1]);
      Settings.timeUnits[1].selectIndex(nums[2]);
      Settings.timeUnits[2].selectIndex(nums[3]);
      Settings.timeUnits[3].selectIndex(nums[4]);
      Settings.timeUnits[4].selectIndex(nums[5]);
      Settings.timeUnits[5].selectIndex(nums[6]);
      Settings.redrawWheels = true;
    }
  }

  public final void putStringPref(PrefKey key, String value) {
    // Keys are enum constant names, the same names bindPreferences uses. commit writes
    // synchronously on the calling thread.
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString(key.name(), value);
    editor.commit();
  }
  public final void putIntPref(SoundOption key, int value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt(key.name(), value);
    editor.commit();
  }

  public final void putLongPref(CounterKey key, long value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putLong(key.name(), value);
    editor.commit();
  }

  public final void putBooleanPref(SettingKey key, boolean value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putBoolean(key.name(), value);
    editor.commit();
  }

  /**
   * The getters read the default preferences directly, so unlike the setters they work before
   * initPrefs has run.
   */
  public static long getLongPref(CounterKey key, long _default) {
    return PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext)
        .getLong(key.name(), _default);
  }
  public static String getStringPref(PrefKey key, String _default) {
    return PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext)
        .getString(key.name(), _default);
  }

  public static boolean getBooleanPref(SettingKey key, boolean _default) {
    return PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext)
        .getBoolean(key.name(), _default);
  }

  public static void showToast(String message, int duration) {
    // Toast.makeText needs a thread that has a Looper, usually the main thread.
    Toast.makeText(CountdownApplication.appContext, message, duration).show();
  }

  public static void showStatusMessage(String message)
  {
    // Routed through the weak handler with code 80, the same code updateWidget uses for its hint,
    // so it is shown on the handler's thread and dropped when no handler is registered.
    CountdownManager.postMessage(80, message);
  }

  public static int getVersionCode(String appPackage) {
    int vCode;
    try {
      vCode = CountdownApplication.appContext.getPackageManager().getPackageInfo(appPackage, 0).versionCode;
    } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
      // A package that is not installed reports version 0.
      vCode = 0;
    }
    return vCode;
  }

  public static boolean isWifiConnected() {
    ConnectivityManager connManager = (ConnectivityManager) CountdownApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    // False when there is no Wi-Fi network info or Wi-Fi is not connected.
    return (mWifi != null) && (mWifi.isConnected());
  }

  /**
   * Cached across updateWidget calls so the widget lookup and layout are not rebuilt on every
   * tick.
   */
  AppWidgetManager widgetManager = null;
  RemoteViews remoteViews = null;
  ComponentName widgetComponent = null;
  /**
   * Set once placed widgets have been found; until then each call looks them up again.
   */
  boolean widgetChecked = false;

  public final void updateWidget(Context context, CharSequence hhmmss, int remHourTens, int remHourOnes, int remMinuteTens, int remMinuteOnes, int progress) {
    if (!Settings.widgetEnabled) {
      return;
    }
    // When no widget is placed, widget updates are switched off through Settings.widgetEnabled,
    // and a hint may be posted. The count of hints shown is saved, so the hint appears at most 5
    // times across launches, and only while the widget has never been used.
    if (!widgetChecked) {
      if ((widgetManager == null) || (widgetComponent == null)) {
        widgetComponent = new ComponentName(context, CountdownAppWidgetProvider.class);
        widgetManager = AppWidgetManager.getInstance(context);
      }
      int[] ids = widgetManager.getAppWidgetIds(widgetComponent);
      if ((ids == null) || (ids.length == 0)) {
        Settings.widgetEnabled = false;
        boolean displayFeatureToast = (!Settings.widgetUsed) && (Settings.widgetToastCount < 5L);
        if (displayFeatureToast) {
          postMessage(80, com.telsator.sound.StringResources.getString(R.string.widget_feature));
          Settings.widgetToastCount += 1L;
          putLongPref(CounterKey.widget_toast_count, Settings.widgetToastCount);
        }
        return;
      }

      // The widget_reported flag makes the analytics "installed" event go out once per
      // installation.
      if (!getBooleanPref(SettingKey.widget_reported, false)) {
        putBooleanPref(SettingKey.widget_reported, true);
        Tracker tracker = EasyTracker.getInstance(context);
        if (tracker != null) {
          tracker.set("&ec", "widget");
          tracker.set("&ea", "installed");
          tracker.send(MapBuilder.createAppView().build());
        }
      }
      widgetChecked = true;
    }

    // The layout is rebuilt only when none exists or widgetLayoutChanged is set. A running timer
    // with progress above 0 picks the seconds or minutes layout by updateRate, and any other rate
    // falls back to the seconds layout. Because the click target is also chosen here, a change in
    // the running state only takes effect after a rebuild.
    if ((remoteViews == null) || (Settings.widgetLayoutChanged)) {
      Settings.widgetLayoutChanged = false;
      if ((Settings.running) && (progress > 0)) {
        if (Settings.updateRate == 1000) {
          remoteViews = new RemoteViews(context.getPackageName(), R.layout.countdown_appwidget_running_sec);
        } else if (Settings.updateRate == 60000) {
          remoteViews = new RemoteViews(context.getPackageName(), R.layout.countdown_appwidget_running_min);
        } else {
          remoteViews = new RemoteViews(context.getPackageName(), R.layout.countdown_appwidget_running_sec);
        }
      } else {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.countdown_appwidget);
      }

      Intent clickIntent;

      if (Settings.running) {
        clickIntent = new Intent(context, CountdownActivity.class);
      } else {
        clickIntent = new Intent(context, HistoryActivity.class);
      }
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
      remoteViews.setOnClickPendingIntent(R.id.aw_widget, pendingIntent);
    }

    // At 1000 ms the full hh:mm:ss text is set. At 60000 ms the hour and minute digit pairs are
    // set separately, plus the full text when progress is 0. Any other rate shows the full text at
    // progress 0 and otherwise an arrow with the due time.
    if (Settings.updateRate == 1000)
    {
      remoteViews.setTextViewText(R.id.aw_chronometer, hhmmss);
    } else if (Settings.updateRate == 60000)
    {
      remoteViews.setTextViewText(R.id.aw_chronometer_h, remHourTens + "" + remHourOnes);
      remoteViews.setTextViewText(R.id.aw_chronometer_m, remMinuteTens + "" + remMinuteOnes);

      if (progress == 0) {
        remoteViews.setTextViewText(R.id.aw_chronometer, hhmmss);
      }
    } else if (progress == 0) {
      remoteViews.setTextViewText(R.id.aw_chronometer, hhmmss);
    } else {
      remoteViews.setTextViewText(R.id.aw_chronometer, "⇢ " + formatTime(TimerState.dueTime));
    }

    // The maximum is 100, so progress is read as a percentage.
    remoteViews.setProgressBar(R.id.aw_progressBar, 100, progress, false);

    if ((widgetManager == null) || (widgetComponent == null)) {
      widgetComponent = new ComponentName(context, CountdownAppWidgetProvider.class);
      widgetManager = AppWidgetManager.getInstance(context);
    }
    try {
      // Pushes from concurrent calls on this instance go out one at a time, and a RuntimeException
      // from the widget host does not reach the caller.
      synchronized (this) {
        widgetManager.updateAppWidget(widgetComponent, remoteViews);
      }
    }
    catch (RuntimeException _t) {
    }
  }

  public final void initForActivity(Activity activity) {
    MtaAsyncHandler.post(new SendFeedbackRunnable(this, activity));
  }

  protected static void appendVersionInfo(StringBuilder sb) {
    // Produces "[V+ND]", the first version and whole days since first launch. For example, version
    // 12 first launched 3.5 days ago gives "[12+3D]", since the integer division truncates before
    // Math.round. A missing version shows 5, and "+ND" is left out when no first-launch date is
    // stored.
    sb.append('[');
    try {
      sb.append(getLongPref(CounterKey.first_version, 5L));

      long firstLaunchDate = getLongPref(CounterKey.date_firstlaunch, 0L);
      if (firstLaunchDate != 0L) {
        sb.append('+');
        sb.append(Math.round((System.currentTimeMillis() - firstLaunchDate) / 86400000L));
        sb.append('D');
      }
    } catch (Exception _t) {
      _t.printStackTrace();
    }
    sb.append(']');
  }

  public static void shareApp(Context context) {
    // Opens a chooser for a plain-text share with a subject and a store link, then records the
    // share with the analytics tracker when one is available.
    Intent i = new Intent(Intent.ACTION_SEND);

    i.setType("text/plain");
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    i.putExtra(Intent.EXTRA_SUBJECT, com.telsator.sound.StringResources.getString(R.string.alert_cool_app));
    i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.telsator.countdown&referrer=acmesoft");
    context.startActivity(Intent.createChooser(i, com.telsator.sound.StringResources.getString(R.string.alert_how_to_share)));
    Tracker tracker = EasyTracker.getInstance(context);


    if (tracker != null) {
      tracker.set("&sa", "share");
      tracker.send(MapBuilder.createAppView().build());
    }
  }

  public static CharSequence formatCountdown(long millisUtilFinished) {
    // Example: 3723000 ms gives "01:02:03" and 83000 ms gives "01:23"; hours are not capped, so
    // 100 h gives "100:00:00".
    int hours = (int) (millisUtilFinished / 3600000L);
    int minutes = (int) (millisUtilFinished % 3600000L / 60000L);
    int seconds = (int) (millisUtilFinished / 1000L % 60L);

    return hours > 0 ? String.format("%02d:%02d:%02d", new Object[] { Integer.valueOf(hours),
        Integer.valueOf(minutes), Integer.valueOf(seconds) }) : String.format("%02d:%02d", new Object[] {
        Integer.valueOf(minutes), Integer.valueOf(seconds) });
  }

  public static boolean isFeatureAdvertised(String feature) {
    // This is a plain substring test on the stored concatenation of feature names.
    return getStringPref(PrefKey.features_advertised, "").contains(feature);
  }

  public final void addAdvertisedFeature(String feature) {
    // The read, the check and the write run under one lock, so two callers cannot both append the
    // same feature. Names are joined with no separator.
    synchronized (className) {
      String prev = getStringPref(PrefKey.features_advertised, "");
      if (!prev.contains(feature)) {
        putStringPref(PrefKey.features_advertised, prev + feature);
      }
    }
  }

  public static void testCrash(boolean control) {
    // Passing false throws an uncaught exception; passing true only logs a handled one through
    // ErrorReporter.
    if (!control) {
      throw new IllegalArgumentException("the app just crashed!");
    }

    ErrorReporter.logException(new NullPointerException("testing caught exception!"));
  }

  public static boolean isExternalStorageAvailable() {
    String str = Environment.getExternalStorageState();

    // A medium mounted read-only also counts as available.
    return (str.equals(Environment.MEDIA_MOUNTED)) || (str.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
  }

  static boolean isSettingKey(String key) {
    boolean found = false;
    // Compares against each SettingKey name in turn; a null key never matches.
    for (SettingKey settingKey : SettingKey.values()) {
      if (settingKey.name().equals(key)) {
        found = true;
        break;
      }
    }
    return found;
  }

  // Appends the screen size in pixels and density, then the approximate size in inches
  static void appendScreenInfo(StringBuilder sb) {
    try {
      // Called first so that the Settings screen fields read after it are filled in.
      com.telsator.countdown.util.AlarmController.initScreenMetrics();
      sb.append(Settings.screenWidth);
      sb.append('x');
      sb.append(Settings.screenHeight);
      sb.append('/');
      sb.append(Settings.density);
      sb.append(" ~ ");
      // Pixels divided by density times 160 give inches, since density 1.0 means 160 dpi. Example:
      // 1080x1920 at density 3.0 gives 2.25 x 4.0 in, with a diagonal of sqrt(21.0625) rounded to
      // 4.59, written as "1080x1920/3.0 ~ 2.25x4.0/4.59".
      float heightInches = Settings.screenHeight / (Settings.density * 160.0F);
      float widthInches = Settings.screenWidth / (Settings.density * 160.0F);
      float diagonal = Math.round(100.0 * Math.sqrt(heightInches * heightInches + widthInches * widthInches)) / 100.0F;
      sb.append(Math.round(widthInches * 100.0F) / 100.0F);
      sb.append('x');
      sb.append(Math.round(heightInches * 100.0F) / 100.0F);
      sb.append('/');
      sb.append(diagonal);
    } catch (Exception _t) {
      // On any failure, 'E' is appended after whatever text was already written.
      sb.append('E');
    }
  }
}
