/*
 * Keeps a countdown ticking in the background. Each start command resolves the due time from the
 * intent or from shared preferences and stores it in TimerState. It then schedules a one-shot and
 * a repeating TickTimerTask on a fresh daemon Timer, and both tasks share one CountdownTicker.
 * When the overlay setting is on at creation, onCreate adds a text view over all windows; shutdown
 * later removes it along with the timer and the pending tasks. Removing the app's task schedules
 * an alarm that restarts the service ten seconds later with the same due time, and START_STICKY
 * lets the system recreate the service with a null intent, which falls back to the saved due time.
 */
package com.telsator.countdown;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.telsator.countdown.util.AlarmController;
import com.telsator.sound.MtaAsyncHandler;


import java.util.Timer;
import java.util.TimerTask;


public class CountdownService extends Service
{
	private static final String TAG = CountdownService.class.getSimpleName();
	/**
	 * Static, so all instances share it; shutdown sets it and every onStartCommand clears it.
	 */
	static boolean stopped = false;
	/**
	 * Holds the one-shot task for an immediate update, while repeatTask holds the fixed-rate task;
	 * both are rebuilt on each start because a TimerTask cannot be scheduled twice.
	 */
	TimerTask tickTask = null;
	TimerTask repeatTask = null;
	WindowManager windowManager = null;
	TextView overlayText = null;
	CharSequence overlayMessage = null;
	boolean active = true;
	boolean dueReached = false;
	CountdownNotification countdownNotification = CountdownNotification.getInstance();
	Timer timer = null;

    @Override
    public void onTaskRemoved(Intent rootIntent)
	{
		Intent restartServiceIntent = new Intent(getApplicationContext(),CountdownService.class);
		// The restart intent carries the current due time, so the restarted service resumes the
		// same countdown rather than reading preferences.
		restartServiceIntent.putExtra(CounterKey.due.name(), TimerState.dueTime);
		restartServiceIntent.setPackage(getPackageName());

		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmController.setAlarm(System.currentTimeMillis()+10000,restartServicePendingIntent);
    }

	@Override
	public int onStartCommand (Intent intent,int flags,int startId)
	{
		long tick = System.currentTimeMillis();
		long due;
		long ticksPerSecond = 1000;
		stopped = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CountdownApplication.appContext);
		// A null intent arrives when the system recreates a sticky service; the saved due time is
		// used, and it defaults to one second from now when none is saved.
		if (intent==null)
		{
			due = sp.getLong(CounterKey.due.name(),System.currentTimeMillis()+ticksPerSecond);
			ErrorReporter.setKey("service_intent","null");
		}
		else
		{
			due = intent.getLongExtra(CounterKey.due.name(), -1);
			// An extra that is missing (-1) or already in the past is marked bad and replaced by
			// the saved value.
			if (due > 0 && due >= System.currentTimeMillis())
				ErrorReporter.setKey("service_intent","ok");
			else
			{
				due = sp.getLong(CounterKey.due.name(),System.currentTimeMillis()+ticksPerSecond);
				ErrorReporter.setKey("service_intent","bad");
			}
		}
		ErrorReporter.setKey("service_due_ts",due);
		ErrorReporter.setKey("service_started_at",tick);
		ErrorReporter.setKey("service_due_in_ms",due-tick);
		// Only counts with at least half a second (250 + 250 ms) left are scheduled; otherwise no
		// timer or task is touched.
		if (due >= tick + ticksPerSecond/4 + ticksPerSecond/4)
		{
			TimerState.dueTime = due;
			Settings.running = true;
			CountdownNotification.getInstance().notification = null;
			active = true;
			CountdownTicker ticker = new CountdownTicker(this);
			
	    	// Cancelling the old Timer drops every task queued on it, and a cancelled Timer
	    	// accepts no new tasks, so a new daemon Timer replaces it.
	    	if (timer==null)
    			timer = new Timer(true);
    		else
    		{
    			timer.cancel();
    			timer = new Timer(true);
    		}
    		
	    	if (tickTask!=null)
	    	{
		    	// The task may also sit in MtaAsyncHandler's queue; removing it there keeps a
		    	// stale update from running after the restart.
		    	MtaAsyncHandler.removeCallbacks(tickTask);
		    	tickTask.cancel();
		    	tickTask = null;
	    	}
	    	tickTask = new TickTimerTask(this,ticker);
	    	
	    	if (repeatTask!=null)
	    	{
		    	MtaAsyncHandler.removeCallbacks(repeatTask);
		    	if (!repeatTask.cancel())
		    		ErrorReporter.log("repeat cancel didn't work");
		    	repeatTask = null;
	    	}
	    	repeatTask = new TickTimerTask(this,ticker);

	    	// A rate of zero means a single immediate update and no repeating schedule.
	    	if (Settings.updateRate==0)
	    	{
				timer.schedule(tickTask,0);
	    	}
			else
			{
				// align the repeating updates with the remaining time
				long delay = (TimerState.dueTime-System.currentTimeMillis()) % Settings.updateRate;
				// Java's remainder keeps the sign of the remaining time: with 12,345 ms left and a
				// rate of 1000, delay is 345, so repeats fire as 12,000, 11,000 ms remain; a
				// passed due time gives zero or a negative delay, which is clamped to 0 below.
				ErrorReporter.setKey("_service_schedule_delay", delay);
				ErrorReporter.setKey("service_schedule_update_rate", (long)Settings.updateRate);
				// With a rate above one second the first aligned repeat can be far off, e.g. rate
				// 5000 and 12,345 ms left gives delay 2345, so an immediate one-shot update covers
				// the gap.
				if (delay>ticksPerSecond)
					timer.schedule(tickTask,0);
				if (delay<=0) {delay=0;}
				// scheduleAtFixedRate throws IllegalArgumentException for a non-positive period;
				// the exception is logged and the service keeps running without repeats.
				try
				{
					if (repeatTask!=null)
						timer.scheduleAtFixedRate(repeatTask,delay,Settings.updateRate);
				}
				catch (IllegalArgumentException e)
				{
					ErrorReporter.logException(e);
				}
			}
		}

        // Every start command records an analytics screen view named service, whether or not a
        // countdown was scheduled.
        Tracker easyTracker = EasyTracker.getInstance(CountdownApplication.appContext);
        if (easyTracker!=null)
        {
	        easyTracker.set("&cd", "service");
	        easyTracker.send(MapBuilder.createAppView().build());
        }

        return Service.START_STICKY;
	}

	void markDueReached()
	{
		// Records that the due time passed; only when remoteConfigState is -1 and Wi-Fi is
		// connected is an UpdateChecker posted to MtaAsyncHandler.
		dueReached = true;
		if (Settings.remoteConfigState==-1)
		{
			if (CountdownManager.isWifiConnected())
				MtaAsyncHandler.post(new UpdateChecker(this));
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started-only service: returning null refuses every bind request.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The overlay exists only if overlayOn was set when the service was created; later
		// changes take effect on the next creation.
		if (Settings.overlayOn)
		{
	        // The overlay is a full-screen system window that is neither touchable nor focusable,
	        // so input passes through to the apps below; its white 16sp text with a black shadow
	        // starts empty. Before Ice Cream Sandwich the text is pinned to the top, later it is
	        // only centred horizontally.
	        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        overlayText = new TextView(this);
	        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
	        overlayText.setTextColor(0xffffffff);
	        overlayText.setShadowLayer(1, 3, 3, 0xff000000);
	        overlayText.setText("");
	        LayoutParams params = new LayoutParams(
	                LayoutParams.FILL_PARENT,
	                LayoutParams.FILL_PARENT,
	                LayoutParams.TYPE_SYSTEM_OVERLAY,
	                LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | LayoutParams.FLAG_NOT_TOUCHABLE
	                | LayoutParams.FLAG_NOT_FOCUSABLE,
	                PixelFormat.TRANSLUCENT);
	        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	        else
	        	params.gravity = Gravity.CENTER_HORIZONTAL;
	        windowManager.addView(overlayText,params);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		shutdown();
	}
	
	final void shutdown()
	{
    	// Handler callbacks go first, then the stopped flag, timer and tasks, then the overlay;
    	// removeView errors are ignored so stopSelf is still reached, and the window manager is
    	// fetched again if it was cleared.
    	if (tickTask!=null)
    		MtaAsyncHandler.removeCallbacks(tickTask);
    	if (repeatTask!=null)
    		MtaAsyncHandler.removeCallbacks(repeatTask);
		stopped = true;
    	if (timer!=null)
    	{
    		timer.cancel();
    		timer = null;
    	}
		if (tickTask!=null)
		{
			tickTask.cancel();
			tickTask = null;
		}
		if (repeatTask!=null)
		{
			repeatTask.cancel();
			repeatTask = null;
		}
		if (overlayText!=null)
		{
			if (windowManager==null)
				windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			try
			{
				windowManager.removeView(overlayText);
			}
			catch (Exception e)
			{}
			overlayText = null;
			windowManager = null;
		}
		stopSelf();
		
	}

	// Rounds a size up to the next supported step; anything above 480 maps to 510.
	static int roundUpToSupportedSize(int size)
	{
		// E.g. 300 passes 270 and returns 335; zero or negative sizes give 90.
		if (size<=90) return 90;
		if (size<=120) return 120;
		if (size<=180) return 180;
		if (size<=240) return 240;
		if (size<=270) return 270;
		if (size<=335) return 335;
		if (size<=360) return 360;
		if (size<=400) return 400;
		if (size<=468) return 468;
		if (size<=480) return 480;
		return 510;
	}
}
