/*
 * Decides when to ask for a rating and runs the ask, keeping the state in rating_status in the
 * default shared preferences. updateLaunchCount counts alerts and sets the status to 1 once enough
 * have passed; showRatingDialog builds the dialog only for status 1 or 2; its button and cancel
 * listeners and rateApp then move the status to 2 (later or cancelled), 3 (store opened), 4
 * (declined) or 5 (store could not open). Analytics events are sent only when an EasyTracker is
 * available.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.telsator.countdown.util.AlarmController;

public final class RatingHelper {
    protected static final String TAG = null;

    /**
     * Increments the static alert count and stores it under alerts_count on every call; the commit
     * at the end writes it even when no rating becomes due.
     */
    public static void updateLaunchCount() {
        android.content.SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.getInstance());
        SharedPreferences.Editor editor = sharedpreferences.edit();
        TimerState.alertsCount++;
        editor.putLong(CounterKey.alerts_count.name(), TimerState.alertsCount);
        // When date_firstlaunch was never stored, the default is the current time, so the
        // three-day test below fails on that call.
        Long long1 = Long.valueOf(sharedpreferences.getLong(CounterKey.date_firstlaunch.name(), System.currentTimeMillis()));
        // ask for a rating after 8 alerts and at least three days since the first launch
        if(sharedpreferences.getInt(PrefKey.rating_status.name(), 0) <= 2 && TimerState.alertsCount >= 8L && System.currentTimeMillis() >= 259200000L + long1.longValue())
        {
            // Example: status 0, count 8 and a first launch 259,200,000 ms (three days) ago set
            // status 1 in preferences and in Settings.ratingStatus; statuses 3, 4 and 5 are never
            // reset here.
            editor.putInt(PrefKey.rating_status.name(), 1);
            Settings.ratingStatus = 1;
        }
        editor.commit();
    }

    /**
     * Reads rating_status and, only for 1 or 2, builds the dialog in code: a message, then Rate,
     * No thanks and Remind me later, in that order of adding although the remind button is created
     * first.
     */
    @SuppressWarnings("deprecation")
	public static void showRatingDialog(final Activity activity) {
        AlarmController.attach(activity);
        android.content.SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.getInstance());
        int ratingStatus = sharedpreferences.getInt(PrefKey.rating_status.name(), 0);
        if(ratingStatus == 1 || ratingStatus == 2)
        {
            // One editor is shared by all three button listeners and the cancel listener; each
            // writes and commits its own status.
            final SharedPreferences.Editor editor = sharedpreferences.edit();
            final Dialog dialog = new Dialog(activity);
            dialog.setTitle(R.string.rate);
            LinearLayout linearlayout = new LinearLayout(activity);
            linearlayout.setOrientation(LinearLayout.VERTICAL);
            TextView textview = new TextView(activity);
            textview.setText(R.string.please_rate);
            // setWidth takes pixels, so 380 is not scaled by screen density.
            textview.setWidth(380);
            textview.setPadding(4, 0, 4, 10);
            linearlayout.addView(textview);
            Button button = new Button(activity);
            button.setText(R.string.rate);
            button.setOnClickListener(new RateClickListener(activity, dialog));
            linearlayout.addView(button);
            Button button1 = new Button(activity);
            button1.setText(R.string.remind_me);
            button1.setOnClickListener(new RemindLaterClickListener(editor, dialog, activity));
            Button button2 = new Button(activity);
            button2.setText(R.string.no_thanks);
            button2.setOnClickListener(new NoThanksClickListener(editor, dialog, activity));
            linearlayout.addView(button2);
            linearlayout.addView(button1);
            dialog.setContentView(linearlayout);
            dialog.show();
            // The cancel listener runs only for cancels such as back press; buttons call
            // dismiss(), which does not trigger it.
            dialog.setOnCancelListener(new RateCancelListener(editor, activity));
            Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
            if(tracker != null)
            {
                tracker.send(MapBuilder.createEvent("rate_pop", "rate_shown", "https://developers.google.com/analytics").build());
            }
        }
    }

    /**
     * Opens the store details page through a market: URI and stores status 3 on success. Any
     * Throwable in the try, such as no activity for that URI or a failing tracker call, stores
     * status 5 and sends an error event instead; fromBanner only picks the event label.
     */
    public static void rateApp(Activity activity, boolean fromBanner) {
        android.content.SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.getInstance());
        SharedPreferences.Editor editor = sharedpreferences.edit();
        try
        {
            Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
            if(tracker != null)
            {
                tracker.send(MapBuilder.createEvent("rate_pop", fromBanner ? "rate_banner_ok" : "rate_ok", "https://developers.google.com/analytics").build());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telsator.countdown"));
            activity.startActivity(intent);
            editor.putInt(PrefKey.rating_status.name(), 3);
            editor.commit();
        }
        catch(Throwable throwable)
        {
            editor.putInt(PrefKey.rating_status.name(), 5);
            editor.commit();
            Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
            if(tracker != null)
            {
                tracker.send(MapBuilder.createEvent("rate_pop", fromBanner ? "rate_banner_err" : "rate_err", "https://developers.google.com/analytics").build());
            }
        }
        // Runs on both paths.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
