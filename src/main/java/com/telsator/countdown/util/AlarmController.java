package com.telsator.countdown.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.animation.LayoutTransition;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telsator.countdown.CountdownApplication;
import com.telsator.countdown.IntentHandler;
import com.telsator.countdown.Settings;
import com.telsator.countdown.WakeLockManager;
import com.telsator.countdown.WakeLockReason;

/**
 * The alarm, screen and window calls of the timer, in one place.
 */
public final class AlarmController
{
	/** Sets an exact wake-up alarm at the given wall-clock time. */
	public static void setAlarm(long triggerAtMillis, PendingIntent operation)
	{
		AlarmManager am = (AlarmManager) CountdownApplication.appContext.getSystemService(Context.ALARM_SERVICE);
		// setExact with RTC_WAKEUP fires at the wall-clock time even while the device sleeps. A
		// plain set may be deferred by newer Android versions.
		am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
	}

	public static boolean isScreenOn()
	{
		PowerManager pm = (PowerManager) CountdownApplication.appContext.getSystemService(Context.POWER_SERVICE);
		// isInteractive reports whether the device takes input, which is how "screen on" is read
		// here.
		return pm.isInteractive();
	}

	/**
	 * True while no keyguard is showing, i.e. the user is at the device: an alert is then held back
	 * from covering another app, and the proximity sensor is not used.
	 */
	public static boolean isSuppressed()
	{
		KeyguardManager km = (KeyguardManager) CountdownApplication.appContext.getSystemService(Context.KEYGUARD_SERVICE);
		return !km.isKeyguardLocked();
	}

	/** Runs the receiver's handle() under the partial wake lock of the given reason. */
	public static void handleWithWakeLock(BroadcastReceiver receiver, IntentHandler handler, Context context, Intent intent, WakeLockReason reason)
	{
		// The lock is taken before the handler runs and released in finally, so a throwing handler
		// does not keep the device awake.
		WakeLockManager.acquireLock(reason);
		try
		{
			handler.handle(context, intent);
		}
		finally
		{
			WakeLockManager.releaseLock(reason);
		}
	}

	public static void handleAlarm(BroadcastReceiver receiver, IntentHandler handler, Context context, Intent intent, WakeLockReason reason)
	{
		handleWithWakeLock(receiver, handler, context, intent, reason);
	}

	/** A proximity reading arrived: the alarm keeps the device awake while it rings. */
	public static void onSensorEvent()
	{
		// Taken on every reading. finishAlert releases the lock for the same reason.
		WakeLockManager.acquireLock(WakeLockReason.IN_ALARM);
	}

	/** Stores the screen size in pixels and the density in Settings. */
	public static void initScreenMetrics()
	{
		DisplayMetrics dm = CountdownApplication.appContext.getResources().getDisplayMetrics();
		Settings.screenWidth = dm.widthPixels;
		Settings.screenHeight = dm.heightPixels;
		Settings.density = dm.density;
	}

	/** Takes the screen metrics from the activity's own display. */
	public static void attach(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		// Unlike initScreenMetrics, this reads the activity's own display and leaves the density
		// as it was.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Settings.screenWidth = dm.widthPixels;
		Settings.screenHeight = dm.heightPixels;
	}

	/** Locks the alert's orientation while it rings; stopAlarmServices unlocks it. */
	public static void prepareAlert(Activity alert)
	{
		// SCREEN_ORIENTATION_LOCKED keeps the current orientation, so turning the phone does not
		// recreate the ringing alert.
		alert.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/** The alert covers the whole screen. */
	public static void setupWindow(Activity alert)
	{
		alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Lets the device sleep again once the alert is over. */
	public static void finishAlert()
	{
		WakeLockManager.releaseLock(WakeLockReason.IN_ALARM);
	}

	public static void setDrawable(ImageView view, BitmapDrawable drawable)
	{
		view.setImageDrawable(drawable);
	}

	public static void setupLayout(ViewGroup layout, LayoutTransition transition)
	{
		layout.setLayoutTransition(transition);
	}

	/** Frees a decoded bitmap once its scaled copy is stored; with recycle false nothing is freed. */
	public static void releaseBitmap(BitmapFactory.Options options, Bitmap bitmap, boolean recycle)
	{
		// A null bitmap is accepted. Once recycled, the bitmap must not be drawn again.
		if (recycle && bitmap != null)
			bitmap.recycle();
	}
}
