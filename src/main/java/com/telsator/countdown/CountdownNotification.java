/*
 * Keeps one shared countdown notification, built from a custom RemoteViews layout, in step with
 * the timer. formatRemaining turns the remaining milliseconds into display text, a progress
 * percent and a widget update, then reposts the notification. showEnded, showPreAlert and
 * showBailout replace it with a finished, early-warning or bailout version. setupViews fills in
 * the notification manager, content intent and views on demand, and buildNotification passes them
 * through one reused builder. All state lives in the singleton's fields: clearing notification
 * forces a rebuild, and setupViews must have run before showBailout.
 */
package com.telsator.countdown;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.StringResources;

public final class CountdownNotification {
    /**
     * Created on the first getInstance call; every later call returns this same object, so all
     * callers share the cached views and builder below.
     */
    private static CountdownNotification instance = null;
    CharSequence contentTitle;
    Intent intent;
    NotificationManager notificationManager;
    /**
     * Result of the last build. formatRemaining reposts it unchanged while it is non-null, and
     * setting it to null makes the next call rebuild it as an ongoing, silent notification.
     */
    Notification notification = null;
    /**
     * Reused across builds, so each build must set or clear sound and vibration explicitly, or
     * earlier values would carry over.
     */
    android.support.v4.app.NotificationCompat.Builder builder;
    PendingIntent pendingIntent;
    RemoteViews remoteViews;

    public static CountdownNotification getInstance() {
        if (instance == null) {
            instance = new CountdownNotification();
        }
        return instance;
    }

    public final CharSequence formatRemaining(long remaining) {
        long adjusted = remaining;
        // At coarser update rates the display counts whole minutes, so one minute is added to
        // round up: 90000 ms becomes 150000, which reads as 2 minutes instead of 1.
        if (Settings.updateRate > 1000 && remaining > 0) {
            adjusted += 60000L;
        }
        // split the whole seconds into the single digits of hh:mm:ss
        long rest = (adjusted - adjusted % 1000) / 1000;
        // Worked example: 3725000 ms gives 3725 s, which splits into seconds 0 and 5, minutes 0
        // and 2, and hours 0 and 1. Only two hour digits are kept, so 100 hours or more wraps
        // around.
        int secondOnes = (int) (rest % 10);
        rest = (rest - secondOnes) / 10;
        int secondTens = (int) (rest % 6);
        rest = (rest - secondTens) / 6;
        int minuteOnes = (int) (rest % 10);
        rest = (rest - minuteOnes) / 10;
        int minuteTens = (int) (rest % 6);
        rest = (rest - minuteTens) / 6;
        int hourOnes = (int) (rest % 10);
        int hourTens = (int) (((rest - hourOnes) / 10) % 10);
        String text = null;
        if (Settings.updateRate == 1000) {
            // The per-second format drops leading zero hour digits and the hour colon: 3725 s
            // gives "1:02:05", and 125 s gives "02:05".
            StringBuilder builder = new StringBuilder(String.valueOf(hourTens > 0 ? String.valueOf(hourTens) : "")).append(hourOnes > 0 ? Integer.valueOf(hourOnes) : hourTens > 0 ? "0" : "").append(hourTens + hourOnes > 0 ? ":" : "").append(minuteTens);
            builder.append(minuteOnes).append(":").append(secondTens).append(secondOnes);
            text = builder.toString();
        } else if (Settings.updateRate == 60000) {
            // The minute format always shows hours and minutes after the less-than prefix; only a
            // zero hour tens digit is left out.
            StringBuilder builder = new StringBuilder(String.valueOf(StringResources.getCachedString(R.string.less_than))).append(" ");
            builder.append(hourTens > 0 ? String.valueOf(hourTens) : "").append(hourOnes).append(" ").append(StringResources.getCachedString(R.string.hours_short)).append(" : ").append(minuteTens).append(minuteOnes).append(" ").append(StringResources.getCachedString(R.string.minutes_short));
            text = builder.toString();
        } else if (remaining > 0) {
            StringBuilder builder = new StringBuilder(String.valueOf(hourTens));
            builder.append(hourOnes).append(" ").append(StringResources.getCachedString(R.string.hours_short)).append(" : ").append(minuteTens).append(minuteOnes).append(" ").append(StringResources.getCachedString(R.string.minutes_short));
            text = builder.toString();
        }
        if (this.remoteViews == null) {
            setupViews();
        }
        this.remoteViews.setTextViewText(R.id.notify_text, text);
        if (TimerState.totalTime > 0) {
            // Percent elapsed uses the unadjusted remaining time and is clamped to 0..100, e.g.
            // totalTime 600000 with 150000 left gives 100 - 25 = 75.
            int percent = (int) (100 - ((100 * remaining) / TimerState.totalTime));
            if (percent < 0) {
                percent = 0;
            }
            if (percent > 100) {
                percent = 100;
            }
            this.remoteViews.setProgressBar(R.id.notify_progressbar, 100, percent, false);
            CountdownManager.getInstance().updateWidget(CountdownApplication.appContext, text, hourTens, hourOnes, minuteTens, minuteOnes, percent);
            this.remoteViews.setTextViewText(R.id.notify_percent, new StringBuilder(String.valueOf(percent)).append("%").toString());
        } else {
            // With no known total, the widget is reset to zero and the percent label is blanked.
            CountdownManager.getInstance().updateWidget(CountdownApplication.appContext, "00:00", 0, 0, 0, 0, 0);
            this.remoteViews.setTextViewText(R.id.notify_percent, "");
        }
        try {
            if (this.notification == null) {
                buildNotification(true, null, false);
            }
            this.notificationManager.notify("com.telsator.countdown.NOTIFICATION", 61324975, this.notification);
        } catch (Exception e) {
            if (this.notification == null) {
                buildNotification(true, null, false);
            }
        }
        return text;
    }

    /**
     * Builds this.notification from the shared views, title and content intent. An ongoing
     * notification is not auto-cancelled and may use the custom icon; otherwise tapping dismisses
     * it. Sound and vibration are attached only when playSound is true and uri is non-null, with
     * the vibration pattern taken at index vibrationType when vibration is enabled.
     */
    private void buildNotification(boolean ongoing, Uri uri, boolean playSound) {
        if (this.remoteViews == null) {
            setupViews();
        }
        if (this.builder == null) {
            this.builder = new android.support.v4.app.NotificationCompat.Builder(CountdownApplication.appContext);
        }
        // setOnlyAlertOnce keeps the repeated reposts of the same tag and id from alerting again
        // while the notification is showing.
        this.builder.setOngoing(ongoing).setOnlyAlertOnce(true).setAutoCancel(!ongoing).setDefaults(0).setContent(this.remoteViews).setWhen(TimerState.dueTime).setContentTitle(this.contentTitle).setSmallIcon(ongoing && Settings.useNotificationIcon ? R.drawable.notification_icon : R.drawable.ic_stat_ntf4).setContentIntent(this.pendingIntent);
        if (playSound && uri != null) {
            this.builder.setSound(uri, Settings.volumeStream).setVibrate(TimerState.vibrationEnabled ? TimerState.vibrationPatterns[TimerState.vibrationType] : null);
        } else {
            // Clearing both keeps the reused builder from replaying an earlier alarm sound or
            // vibration.
            this.builder.setSound(null).setVibrate(null);
        }
        this.notification = this.builder.getNotification();
        // Below Honeycomb the custom layout is also assigned directly to contentView; showEnded
        // repeats this step after building again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.notification.contentView = this.remoteViews;
        }
    }

    /**
     * quiet picks the title without the tap hint and leaves out the alarm sound; the view is
     * filled to 100% with the timer's label as body text.
     */
    public final void showEnded(boolean quiet) {
        CharSequence cachedString = StringResources.getCachedString(quiet ? R.string.notif_countdown_ended : R.string.notif_countdown_ended_tap);
        this.contentTitle = cachedString;
        if (this.remoteViews == null) {
            setupViews();
        }
        RemoteViews remoteViews = this.remoteViews;
        int progressBarId = R.id.notify_progressbar;
        remoteViews.setProgressBar(progressBarId, 100, 100, false);
        this.remoteViews.setTextViewText(R.id.notify_percent, "100%");
        this.remoteViews.setTextViewText(R.id.notify_title, StringResources.getCachedString(R.string.countdown_complete).replace('\n', ' '));
        this.remoteViews.setTextViewText(R.id.notify_text, TimerState.label);
        buildNotification(false, quiet ? null : AlarmSoundPlayer.getAlarmUri(), !quiet);
        // Cancelling first makes the next post a fresh notification, so onlyAlertOnce does not
        // silence its sound.
        this.notificationManager.cancel("com.telsator.countdown.NOTIFICATION", 61324975);
        if (!quiet) {
            // Only an end that sounds the alarm clears dueTime.
            TimerState.dueTime = 0;
        }
        this.notification = this.builder.getNotification();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.notification.contentView = this.remoteViews;
        }
        // Same tag and id as the countdown, so this replaces it.
        this.notificationManager.notify("com.telsator.countdown.NOTIFICATION", 61324975, this.notification);
    }

    /**
     * Replaces the countdown notification, using the same tag and id, with a non-ongoing early
     * warning that plays the pre-alarm sound.
     */
    public final void showPreAlert() {
        this.contentTitle = StringResources.getCachedString(R.string.notif_countdown_pre_alert_tap);
        if (this.remoteViews == null) {
            setupViews();
            // Returns without posting if the views still cannot be made.
            if (this.remoteViews == null) {
                return;
            }
        }
        this.remoteViews.setTextViewText(R.id.notify_title, this.contentTitle);
        this.remoteViews.setTextViewText(R.id.notify_text, TimerState.label);
        buildNotification(false, AlarmSoundPlayer.getInstance().getPreAlarmUri(), true);
        // Cancelled before posting so the pre-alarm sound is not silenced by onlyAlertOnce.
        this.notificationManager.cancel("com.telsator.countdown.NOTIFICATION", 61324975);
        if (this.notification != null) {
            this.notificationManager.notify("com.telsator.countdown.NOTIFICATION", 61324975, this.notification);
            try {
                // After posting, sound and vibration are removed from the cached object, so later
                // reposts of it from formatRemaining are silent.
                this.notification.sound = null;
                this.notification.vibrate = null;
                return;
            } catch (NullPointerException e) {
                ErrorReporter.logException(e);
                return;
            }
        }
        // When no notification was built, the failure is recorded and shown to the user as a long
        // toast instead.
        ErrorReporter.setKey("notification_error", "null notification");
        CountdownManager.getInstance().showToast("Early warning error!", 1);
    }

    /**
     * Recreates the notification manager, content intent and views and resets the title. The other
     * methods call it when remoteViews is null, and the ticker calls it to rebuild after the
     * screen turns on.
     */
    public final void setupViews() {
        this.notificationManager = (NotificationManager) CountdownApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        this.intent = new Intent(CountdownApplication.appContext, CountdownActivity.class);
        this.intent.putExtra("notif", true);
        this.pendingIntent = PendingIntent.getActivity(CountdownApplication.appContext, 0, this.intent, 0);
        this.remoteViews = new RemoteViews(CountdownApplication.appContext.getPackageName(), R.layout.countdownnotify);
        this.contentTitle = CountdownApplication.getInstance().getText(R.string.counting_down);
        RemoteViews remoteViews = this.remoteViews;
        StringBuilder builder = new StringBuilder(String.valueOf(StringResources.getCachedString(R.string.running))).append(" ");
        // The title reads the running text, an arrow and the formatted due time.
        builder.append(new StringBuilder(String.valueOf("\u21e2 ")).append(CountdownManager.getInstance().formatTime(TimerState.dueTime)).toString());
        remoteViews.setTextViewText(R.id.notify_title, builder.toString());
        // -1 means keep the layout's own text colour.
        if (Settings.notifTextColor != -1) {
            this.remoteViews.setTextColor(R.id.notify_title, Settings.notifTextColor);
            this.remoteViews.setTextColor(R.id.notify_text, Settings.notifTextColor);
            this.remoteViews.setTextColor(R.id.notify_percent, Settings.notifTextColor);
        }
        // -1 means keep the layout's sizes; the body text is set 2 units smaller than the title
        // and percent.
        if (Settings.notifTextSize != -1.0f) {
            this.remoteViews.setFloat(R.id.notify_title, "setTextSize", Settings.notifTextSize);
            this.remoteViews.setFloat(R.id.notify_text, "setTextSize", Settings.notifTextSize - 2.0f);
            this.remoteViews.setFloat(R.id.notify_percent, "setTextSize", Settings.notifTextSize);
        }
    }

    /**
     * Posted under its own tag, so it appears next to the countdown notification instead of
     * replacing it. setupViews must have run first, because remoteViews and notificationManager
     * are used here without a null check.
     */
    public final void showBailout(long remaining) {
        String label;
        Context context = CountdownApplication.appContext;
        int resId = R.string.notif_countdown_bailout;
        Object[] formatArgs = new Object[2];
        if (TimerState.label == null || "".equals(TimerState.label)) {
            label = "";
        } else {
            label = TimerState.label;
        }
        formatArgs[0] = label;
        // Whole minutes, truncated: 150000 ms gives 2.
        formatArgs[1] = Long.valueOf(remaining / 60000);
        this.contentTitle = context.getString(resId, formatArgs);
        this.remoteViews.setTextViewText(R.id.notify_title, this.contentTitle);
        this.remoteViews.setTextViewText(R.id.notify_text, TimerState.label);
        buildNotification(false, null, false);
        this.notificationManager.cancel("com.telsator.countdown.NOTIFICATION.BAILOUT", 61324975);
        this.notificationManager.notify("com.telsator.countdown.NOTIFICATION.BAILOUT", 61324975, this.notification);
        // Cleared after posting, so any repost of the cached object is silent.
        this.notification.sound = null;
        this.notification.vibrate = null;
    }
}
