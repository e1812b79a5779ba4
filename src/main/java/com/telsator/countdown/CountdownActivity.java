/*
 * Main countdown screen: it sets up the layout, a CountdownFragment and a custom action bar, and
 * keeps the options menu in step with Settings.running and Settings.displayHidden. Starting goes
 * through doStart, which fills TimerState from Settings.duration, applies toggles for some exact
 * durations and then schedules alarms and starts the alert service. Stopping clears the due time,
 * cancels alarms and services and removes posted async tasks. onNewIntent turns a rollback extra
 * into an alarm clock time or a duration and starts the countdown. Lifecycle callbacks mirror
 * stopped and screen state into Settings and the crash reporter, and onStart sends an analytics
 * app view.
 */
package com.telsator.countdown;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.telsator.countdown.util.AlarmController;
import com.telsator.countdown.pref.EditPreferences;
import com.telsator.countdown.pref.EditPreferencesHC;
import com.telsator.sound.MtaAsyncHandler;
import com.telsator.sound.StringResources;

public class CountdownActivity extends ActionBarActivity
{

    static final String TAG = CountdownActivity.class.getSimpleName();
    /**
     * Assigned in onCreate only after the first onNewIntent, so it is still null during that call;
     * hence the null checks in onNewIntent.
     */
    CountdownFragment fragment = null;
    /**
     * Null until onCreateOptionsMenu runs, and until then updateMenu does nothing.
     */
    Menu menu = null;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Instance state is deliberately not saved.
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no window background, only the layout draws the screen.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.main);
        // A main screen created for a history entry or a repeat starts it, as an alive one does;
        // its fragment shows the countdown once it is created.
        if (savedInstanceState == null)
            onNewIntent(getIntent());

        fragment = new CountdownFragment();
        // A new CountdownFragment is added on every onCreate; with no saved state there is no earlier
        // instance to reuse.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commit();
        // Volume keys control Settings.volumeStream, the alarm stream or the music stream as
        // doStart sets it.
        setVolumeControlStream(Settings.volumeStream);

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        LayoutInflater inflater = getLayoutInflater();
        final ViewGroup customActionBarView = (ViewGroup) inflater.inflate(R.layout.action_bar_display_options_custom, null);
        // Show the custom view with the home icon and logo, but hide the title.
        customActionBarView.findViewById(R.id.custom_button_pref).setOnClickListener(new CountdownClickListener(this));
        customActionBarView.findViewById(R.id.custom_button_help).setOnClickListener(new HelpClickListener(this));

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(Gravity.NO_GRAVITY));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
        getSupportActionBar().show();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF333333));

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume clears the stopped flag and refreshes the menu; the loader runs only while
        // the timer is stopped.
        Settings.stopped = false;
        ErrorReporter.setKey("activity_stopped", false);
        updateMenu();
        if (!Settings.running)
        {
            CountdownManager.getInstance().executeLoader();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Destruction releases every wake lock, including the proximity lock, and clears
        // keep-screen-on so the screen can turn off.
        CountdownManager.clearHandler();
        WakeLockManager.releaseAllLocks();
        WakeLockManager.releaseProximityLock();
        Window window = getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop();
        // The stopped flag is kept in Settings and in the crash reporter keys alike.
        Settings.stopped = true;
        ErrorReporter.setKey("activity_stopped", true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        boolean isSuppressed = AlarmController.isSuppressed();

        // Three cases: screen off and suppressed sets screenOn and, if running, posts
        // StartupRunnable; screen off and not suppressed returns at once, with no analytics and
        // stopped left unchanged; screen on copies the suppressed state into screenOn.
        if (!Settings.screenOn)
        {
            if (isSuppressed)
            {
                Settings.screenOn = true;
                if (Settings.running)
                {
                    // Only start the startup task if the timer is running.
                    Settings.screenOn = true;
                    ErrorReporter.setKey("screen_on", true);
                    MtaAsyncHandler.post(new StartupRunnable(this));
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            Settings.screenOn = isSuppressed;
        }
        Settings.stopped = false;
        ErrorReporter.setKey("activity_stopped", false);
        EasyTracker.getInstance(this).activityStart(this);

        EasyTracker.getInstance(this).set("&cd", "HOME");

        Intent intent = getIntent();
        Uri referralUri = intent.getData();
        MapBuilder instance = MapBuilder.createAppView();
        MapBuilder builder = new MapBuilder();
        // A referral URI with utm_source supplies campaign fields from the whole URI; without it,
        // the URI's authority is sent as a referral source.
        if (referralUri != null)
        {
            final String trackingKey = referralUri.getQueryParameter("utm_source");
            if (trackingKey != null)
            {
                builder.setCampaignParamsFromUrl(referralUri.toString());
            }
            else
            {
                String host = referralUri.getAuthority();
                if (host != null)
                {
                    builder.set("&cm", "referral");
                    builder.set("&cs", host);
                }
            }
        }
        // The app view hit carries the HOME screen name set above plus any campaign or referral
        // fields.
        EasyTracker.getInstance(this).send(instance.setAll(builder.build()).build());

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware menu key opens settings instead of the options menu, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            openSettings();
            return true;
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.countdown_menu, menu);
        super.onCreateOptionsMenu(menu);
        // Kept so that updateMenu can change item visibility later.
        this.menu = menu;
        updateMenu();
        return true;
    }

    public final void updateMenu()
    {
        if (menu != null)
        {
            // While running, stop is the only item shown.
            if (Settings.running)
            {
                menu.findItem(R.id.menu_stop).setVisible(true);
                menu.findItem(R.id.menu_start).setVisible(false);
                menu.findItem(R.id.menu_start_to).setVisible(false);
                menu.findItem(R.id.menu_rollback).setVisible(false);
                menu.findItem(R.id.menu_zero).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.menu_stop).setVisible(false);
                // When the timer is stopped, exactly one of start and start_to is shown, depending
                // on displayHidden.
                menu.findItem(R.id.menu_start).setVisible(!Settings.displayHidden);
                menu.findItem(R.id.menu_start_to).setVisible(Settings.displayHidden);
                // Rollback is offered only when Settings.rollbackAvailable is set.
                menu.findItem(R.id.menu_rollback).setVisible(Settings.rollbackAvailable);
                menu.findItem(R.id.menu_zero).setVisible(!Settings.displayHidden);
            }
        }
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Any item selection clears the pending menu flag.
        Settings.menuPending = false;

        switch (item.getItemId())
        {

            case R.id.menu_zero:
                // With duration 0 and displayHidden true, updateMenu shows start_to alone and
                // hides start and zero.
                Settings.duration = 0;
                Settings.displayHidden = true;
                updateMenu();
                CountdownManager.requestUpdate();
                break;
            // Opens the history list; its entries later come back through onNewIntent as a
            // rollback extra.
            case R.id.menu_rollback:
                startActivity(new Intent(this, HistoryActivity.class));
                handled = true;
                break;
            case R.id.menu_start:
            case R.id.menu_start_to:
                // With displayHidden the start is confirmed through a dialog; otherwise it starts
                // at once and records the duration in history and the repeat_to preference.
                if (Settings.displayHidden)
                {
                    showDialog();
                    handled = true;
                }
                else
                {
                    doStart();
                    // fragment is set by onCreate, so it is non-null here.
                    fragment.refresh();
                    // totalTime equals the duration that doStart just copied from Settings.
                    HistoryAdapter.recordEntry(TimerState.totalTime);
                    CountdownManager.getInstance().putLongPref(CounterKey.repeat_to, TimerState.totalTime);
                }
                break;
            case R.id.menu_stop:
                // dueTime is cleared and running turns false before services stop, so the state
                // reads as stopped while shutdown runs.
                TimerState.dueTime = 0;
                Settings.running = false;
                updateMenu();

                ErrorReporter.setKey("service_lifecycle", "stop from button");

                ((CountdownApplication) getApplication()).cancelAlarms();
                ((CountdownApplication) getApplication()).stopAlertService();
                // Reduces the set duration by 1 ms after a stop.
                Settings.duration = Settings.duration - 1;
                CountdownManager.getInstance().runAsyncInit();

                CountdownManager.getInstance().executeLoader();

                MtaAsyncHandler.removeAllCallbacks();
                CountdownManager.requestUpdate();
                break;

        }
        // False is returned for zero, an immediate start and stop; only rollback and the dialog
        // start return true.
        return handled;
    }

    /**
     * Starts the countdown from Settings.duration. Some exact durations also toggle settings or
     * trigger test paths before the services start.
     */
    final void doStart()
    {
        // running is set before updateMenu so that the menu shows stop.
        Settings.running = true;
        updateMenu();
        Settings.started = true;
        // Pause and snooze counts restart at zero for each new countdown.
        TimerState.pauseCount = 0;
        TimerState.snoozeCount = 0;
        TimerState.interval = Settings.duration;
        TimerState.totalTime = Settings.duration;
        TimerState.startTime = System.currentTimeMillis();
        // For example, startTime 1000 with duration 60000 gives dueTime 61000.
        TimerState.dueTime = (TimerState.startTime + TimerState.totalTime);
        // Each exact duration below is checked on its own; the countdown still starts with that
        // duration after any toggle.
        if (Settings.duration == 150115000L)
        {
            Settings.overlayOn = !Settings.overlayOn;
            CountdownManager.getInstance().putBooleanPref(SettingKey.display_overlay, Settings.overlayOn);
            CountdownManager.showStatusMessage("Overlay " + (Settings.overlayOn ? "is on" : "is off"));
        }
        if (Settings.duration == 164505000L)
        {
            Settings.mediaChannelOn = !Settings.mediaChannelOn;
            CountdownManager.getInstance().putBooleanPref(SettingKey.media_channel, Settings.mediaChannelOn);
            // The media channel setting chooses between the music stream and the alarm stream for
            // volume control.
            Settings.volumeStream = Settings.mediaChannelOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM;
            CountdownManager.showStatusMessage("Media Channel " + (Settings.mediaChannelOn ? "is on" : "is off"));
            setVolumeControlStream(Settings.volumeStream);
        }

        if (Settings.duration == 156797000L || Settings.duration == 156796000L)
        {
            // Sets the user id from the first 8 characters of Settings.uuid, writes tagged log
            // lines at levels 0 to 5, then calls CountdownManager.testCrash.
            ErrorReporter.setKey("setString", "a string");
            // Throws StringIndexOutOfBoundsException if the uuid is shorter than 8 characters.
            ErrorReporter.setUserId(Settings.uuid.substring(0, 8));
            ErrorReporter.log("inst_id");

            ErrorReporter.log(0, TAG, "log0");
            ErrorReporter.log(1, TAG, "log1");
            ErrorReporter.log(2, TAG, "log2");
            ErrorReporter.log(3, TAG, "log3");
            ErrorReporter.log(4, TAG, "log4");
            ErrorReporter.log(5, TAG, "log5");
            boolean lastCrash = false;
            // The two durations differ only in the lastCrash flag passed to testCrash.
            if (Settings.duration == 156796000L)
            {
                lastCrash = true;
            }

            CountdownManager.testCrash(lastCrash);
        }

        if (Settings.duration == 108614000L)
        {
            Settings.colonOn = !Settings.colonOn;
            CountdownManager.getInstance().putBooleanPref(SettingKey.show_colon, Settings.colonOn);
            CountdownManager.showStatusMessage("Colon " + (Settings.colonOn ? "is on" : "is off"));
        }
        if (Settings.duration == 108620000L)
        {
            Settings.proximityEnabled = !Settings.proximityEnabled;
            CountdownManager.getInstance().putBooleanPref(SettingKey.enable_proximity, Settings.proximityEnabled);
            CountdownManager.showStatusMessage("Proximity " + (Settings.proximityEnabled ? "is now enabled!" : "is now disabled!"));
        }
        if (Settings.duration == 108618000L)
        {
            Settings.debugMode = true;

        }
        if (Settings.duration == 108623000L)
        {
            Settings.alarmScale = 6;

        }

        // TimerState is filled in full before alarms are scheduled and the alert service starts.
        ErrorReporter.setKey("service_lifecycle", "start from activity doStart");
        CountdownApplication.getInstance().scheduleAlarms();
        CountdownApplication.getInstance().startAlertService();
        AlarmSoundPlayer.getInstance().checkLowVolume();

        TimerState.alarmText = CountdownManager.getInstance().getAlarmText();
        // For example, displayText "10:00" and alarmText "12:30" give "10:00", a newline, the
        // cached finished string, a space and "12:30".
        TimerState.alertText = TimerState.displayText + "\n" + StringResources.getCachedString(R.string.finished) + " " + TimerState.alarmText;
        CountdownManager.getInstance().runAsyncInit();

        // The rating prompt is posted only at rating status 1 (ask), for durations over 5 minutes
        // (300000 ms), when not paused, and on every third alert (alertsCount % 3 == 1).
        if (Settings.ratingStatus == 1 && Settings.duration > 300000 && !Settings.paused && TimerState.alertsCount % 3 == 1)
        {
            CountdownManager.postMessage(55, null);
        }
        CountdownManager.requestUpdate();
    }

    /**
     * Synchronized on the activity, so two menu selections cannot run this at the same time.
     */
    private synchronized void showDialog()
    {

        // Create the fragment and show it as a dialog.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance();

        // Removes the dialog fragment and adds it under the "dialog" tag (a replace with no
        // container), commits, and then runs pending transactions.
        transaction.remove(newFragment).add(newFragment, "dialog").commit();
        // Running pending transactions adds the dialog at once rather than on a later pass.
        getSupportFragmentManager().executePendingTransactions();

    }

    final void openSettings()
    {
        // Before Honeycomb the EditPreferences screen is opened; later versions open
        // EditPreferencesHC.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                startActivity(new Intent(CountdownApplication.appContext, EditPreferences.class));

            }
            else
            {
                startActivity(new Intent(CountdownApplication.appContext, EditPreferencesHC.class));
            }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The rollback extra carries a history entry as decimal text; the value Default is instead
        // reported to the crash reporter together with the history preference name.
        final String data = intent.getStringExtra("rollback");
        if ("Default".equals(data))
        {
            String name = CountdownManager.getInstance().getStringPref(PrefKey.history, "no_history_file");
            ErrorReporter.logException(new RuntimeException("PREFS_BUG: " + name));
        }
        else
        {
            // Ignored while a countdown is running or when the extra is null or empty.
            if (!Settings.running && data != null && !"".equals(data))
            {
                // Long.parseLong throws NumberFormatException on text that is not a decimal long.
                long interval = Long.parseLong(data);
                // A value of zero or less holds a clock time: it is negated and split into digits,
                // and digits 1 and 2 and digits 3 and 4 form two two-digit values for
                // setAlarmTime, so digits 1, 2, 3, 0 give 12 and 30.
                if (interval <= 0)
                {
                    int[] countdownTime = new int[8];
                    CountdownManager.splitTimeDigits(countdownTime, -interval);
                    CountdownManager.setAlarmTime(countdownTime[1] * 10 + countdownTime[2], countdownTime[3] * 10 + countdownTime[4]);
                    doStart();
                    if (fragment != null)
                    {
                        fragment.refresh();
                    }

                }
                else
                {
                    // A positive value is a duration in milliseconds, set as both duration and
                    // remaining time before the start.
                    Settings.duration = interval;
                    CountdownManager.getInstance().setRemainingTime(interval);
                    doStart();
                    if (fragment != null)
                    {
                        fragment.refresh();
                    }
                }
            }

        }

    }
}
