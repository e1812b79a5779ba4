package com.telsator.countdown;

/**
 * Queued by CountdownAlert.onStop when the alert left the front unanswered (for example after
 * Home), and cancelled by onStart if it comes back within 1 s. An alarm still unanswered is
 * snoozed, or dismissed when snoozing is off, as onPause does when the screen goes off.
 */
final class CheckTask implements Runnable
{
	final CountdownAlert alert;

	CheckTask(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void run()
	{
		if (!alert.dismissed)
		{
			// A snooze period of 0 means snoozing is off, so the unanswered alarm is dismissed
			// without opening the main screen.
			if (TimerState.snoozePeriod > 0)
				alert.snoozeAlarm();
			else
				alert.dismissAlarm(false);
		}
	}
}
