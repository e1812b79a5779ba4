/*
 * Handles an alarm broadcast by building a LaunchAlertRunnable and passing this receiver to
 * AlarmController.handleAlarm as the IntentHandler whose handle method runs. handle reads the due
 * time from the intent or the preferences and drops an alarm more than 30 minutes late. Otherwise
 * it updates TimerState and either posts an AlarmEndedRunnable on the main thread or schedules
 * alarmTask, with the proximity sensor armed when enabled. alarmTask and TimerState.dueTime are
 * shared by every scheduling method. The proximity callbacks move alarmTask to a new delay.
 */
package com.telsator.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.util.AlarmController;
import com.telsator.sound.MtaAsyncHandler;

public class AlarmReceiver extends BroadcastReceiver implements IntentHandler
{

    private static final String TAG = AlarmReceiver.class.getSimpleName();
    /**
     * Set only by startProximity and reused when unregistering the listener.
     */
    SensorManager sensorManager;
    Sensor proximitySensor;
    /**
     * Left at 1.0f until a proximity sensor is found, then holds that sensor's maximum range.
     */
    float maxRange = 1.0f;
    boolean alarmActive = false;
    /**
     * Created anew on each broadcast; scheduleAlarm, scheduleAlarmTasks and cancelTask all post or
     * remove this same instance.
     */
    LaunchAlertRunnable alarmTask = null;
    final SensorEventListener sensorListener = new ProximitySensorListener(this);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Must exist before handleAlarm, because handle and scheduleAlarm post this task.
        alarmTask = new LaunchAlertRunnable(this, context);
        AlarmController.handleAlarm(this, this, context, intent, WakeLockReason.ALARM_RECEIVED);
        Settings.reset();
    }

    @Override
    public final void handle(Context context, Intent intent)
    {

        boolean soundAvailable = true;
        WakeLockManager.acquireLock(WakeLockReason.IN_ALARM);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The intent's due extra wins; -1 marks it absent, and then the saved preference is used,
        // defaulting to 0. For example, an intent with due 61000 gives eventTime 61000 whatever
        // the preference holds.
        long eventTime = -1;
        if (intent != null)
        {
            long lastTime = intent.getLongExtra(CounterKey.due.name(), -1);
            if (lastTime != -1)
            {
                eventTime = lastTime;
            }
        }

        if (eventTime == -1)
        {
            eventTime = settings.getLong(CounterKey.due.name(), 0);
        }
        long currentTime = System.currentTimeMillis();
        // Lateness is measured against the previous TimerState.dueTime, before it is overwritten
        // with eventTime below. 1800000 ms is 30 minutes.
        long lateTime = currentTime - TimerState.dueTime;
        if (lateTime > 1800000L)
        {
            // Ignore alarms that arrive more than 30 minutes late
            return;
        }
        CountdownNotification.getInstance().setupViews();
        TimerState.dueTime = eventTime;
        TimerState.alarmText = CountdownManager.getInstance().getAlarmText();
        Settings.reset();

        int rotation = -1;
        Settings.reset();
        Settings.reset();
        // Covering other apps is on unless the preference is explicitly false.
        boolean cover_apps = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext).getBoolean(SettingKey.cover_apps.name(), true);

        // Created only when cover_apps is false, and the branch below uses it only under that same
        // condition, so it is never null there.
        Handler mHandler = null;
        if (!cover_apps)
        {
            rotation = CountdownManager.getInstance().getHomeState();
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Only with covering off, the alarm suppressed and home state 2 does the alarm end without
        // sound; every other combination arms proximity and schedules alarmTask.
        if (!cover_apps && AlarmController.isSuppressed() && rotation == 2)
        {
            mHandler.post(new AlarmEndedRunnable(this));
            soundAvailable = false;
        }
        else
        {
            // When startProximity succeeds it has already called scheduleAlarm(true), so this call
            // posts the same task again with the same delay.
            scheduleAlarm(startProximity());
            soundAvailable = true;
        }
        if (!soundAvailable)
        {
            Settings.setSilent(true);
        }
        // Delay is the time left until dueTime; a past dueTime gives a negative delay.
        MtaAsyncHandler.postDelayed(new AlarmScheduleRunnable(this, soundAvailable, context), TimerState.dueTime - System.currentTimeMillis());
        CountdownManager.getInstance().runAsyncInit();
        Settings.reset();
    }

    /**
     * Returns true only when proximity is enabled, a sensor exists and the alarm is not
     * suppressed. A missing sensor or any exception switches proximity off in Settings for later
     * alarms.
     */
    private boolean startProximity()
    {

        if (Settings.proximityEnabled)
        {
            try
            {
                sensorManager = (SensorManager) CountdownApplication.appContext.getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                // Both the default sensor and the sensor list must be present before proximity is
                // used.
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
                int size = sensors.size();
                if (proximitySensor == null)
                {
                    Settings.proximityEnabled = false;
                    WakeLockManager.releaseProximityLock();
                    ErrorReporter.setKey("proximity", false);
                    return false;
                }
                else if (size <= 0)
                {
                    Settings.proximityEnabled = false;
                    WakeLockManager.releaseProximityLock();
                    ErrorReporter.setKey("proximity", false);
                    return false;
                }
                else
                {
                    maxRange = proximitySensor.getMaximumRange();
                    if (!AlarmController.isSuppressed())
                    {
                        sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                        scheduleAlarm(true);
                        ErrorReporter.setKey("proximity", true);
                        return true;
                    }
                    else
                    {
                        // The proximity sensor is not used while the alarm is suppressed
                        WakeLockManager.releaseProximityLock();
                        sensorManager.unregisterListener(sensorListener);
                    }
                }
            }
            catch (Throwable t)
            {
                Settings.proximityEnabled = false;
                WakeLockManager.releaseProximityLock();
                ErrorReporter.setKey("proximity", false);
                ErrorReporter.logException(t);
            }
        }
        return false;
    }

    /**
     * Posts the due task at dueTime and alarmTask a fixed 30 minutes (1800000 ms) from now.
     */
    static void scheduleAlarmTasks(AlarmReceiver receiver)
    {
        // The delay is negative once dueTime has passed.
        MtaAsyncHandler.postDelayed(new AlarmDueRunnable(receiver), TimerState.dueTime - System.currentTimeMillis());
        MtaAsyncHandler.postDelayed(receiver.alarmTask, 1800000L);
    }

    static void scheduleWithoutProximity(AlarmReceiver receiver)
    {
        receiver.scheduleAlarm(false);
    }

    /**
     * With proximity the delay is at least 200 ms, for example 50 ms remaining gives 200 ms.
     * Without it, a past dueTime fires at once.
     */
    final void scheduleAlarm(boolean withProximity)
    {

        long currentTime = System.currentTimeMillis();
        long timeRemaining = TimerState.dueTime - currentTime;
        long delay = 0;
        if (withProximity)
        {
            if (timeRemaining < 200)
            {
                delay = 200;
            }
            else
            {
                delay = timeRemaining;
            }
        }
        else
        {

            // For example, a dueTime 500 ms in the past gives timeRemaining -500 and a delay of 0.
            if (timeRemaining < 0)
            {
                delay = 0;
            }
            else
            {
                delay = timeRemaining;
            }
        }
        // Removing alarmTask before posting it keeps one schedule from stacking on an earlier one.
        MtaAsyncHandler.removeCallbacks(alarmTask);
        MtaAsyncHandler.postDelayed(alarmTask, delay);
    }

    /**
     * The phone is near (face down or in a pocket): the alarm sounds at the due moment and the
     * alert screen waits.
     */
    final void onProximityNear()
    {
        scheduleAlarmTasks(this);
    }

    /** The phone is taken up again: the alert screen opens at once, or at the due moment. */
    final void onProximityFar()
    {
        scheduleWithoutProximity(this);
    }

    protected final void cancelTask()
    {
        // Removes the pending alarmTask, including the one posted 30 minutes out by
        // scheduleAlarmTasks.
        MtaAsyncHandler.removeCallbacks(alarmTask);
    }

}
