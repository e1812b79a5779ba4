package com.telsator.countdown;

/**
 * Queued by CountdownAlert.onDestroy, so that a quick recreate can cancel it in onStart. An alert
 * that went away without being dismissed, snoozed or repeated dismisses its alarm in the
 * background.
 */
final class AlertTask implements Runnable
{
	final CountdownAlert alert;

	AlertTask(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void run()
	{
		// Runs only for an alert not yet dismissed, and passes false, so neither the main screen
		// nor a toast follows.
		if (!alert.dismissed)
			alert.dismissInBackground(false);
	}
}
