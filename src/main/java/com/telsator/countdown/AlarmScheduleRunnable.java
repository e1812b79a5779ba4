/*
 * When run, shows the timer-ended notification through the CountdownNotification singleton, marks
 * the session active and pushes a zeroed "00:00" display with all other values 0 to the widget
 * through CountdownManager.
 */
package com.telsator.countdown;

import android.content.Context;

/**
 * Runnable which shows the timer-ended notification and resets the widget display
 */
final class AlarmScheduleRunnable implements Runnable
{
	final AlarmReceiver receiver;
	private final boolean showNotify;
	private final Context context;

	AlarmScheduleRunnable(AlarmReceiver alarmReceiver, boolean showNotification, Context ctx)
	{
		receiver = alarmReceiver;
		showNotify = showNotification;
		context = ctx;
	}

	@Override
	public final void run()
	{
		CountdownNotification.getInstance().showEnded(showNotify);
		Settings.sessionActive = true;
		CountdownManager.getInstance().updateWidget(context, "00:00", 0, 0, 0, 0, 0);
	}
}
