/*
 * Carries dismissInBackground's flag to dismissAlarm when the posted task runs; only true opens
 * the main screen, and AlertTask passes false.
 */
package com.telsator.countdown;

/**
 * Posted by CountdownAlert.dismissInBackground.
 */
final class DismissTask implements Runnable
{
	final CountdownAlert alert;
	private final boolean gotoAdvanced;

	DismissTask(CountdownAlert alert, boolean gotoAdvanced)
	{
		this.alert = alert;
		this.gotoAdvanced = gotoAdvanced;
	}

	@Override
	public final void run()
	{
		alert.dismissAlarm(gotoAdvanced);
	}
}
