package com.telsator.countdown;

/**
 * Run later by CountdownAlert.onPause when the alert was paused before it was ever in front, and
 * cancelled by onResume: an alert that does not come back snoozes its alarm.
 */
final class PauseTask implements Runnable
{
	final CountdownAlert alert;

	PauseTask(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void run()
	{
		// Unlike CheckTask, this makes no dismissed or snooze-period check. Only onResume's cancel
		// stops it.
		alert.snoozeAlarm();
	}
}
