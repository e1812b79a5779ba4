package com.telsator.countdown;

/**
 * Run when CountdownActivity starts while the countdown runs and the screen was marked off: the
 * service's ticker rebuilds the notification on its next tick, and the wheels tick again.
 */
final class StartupRunnable implements Runnable
{
	final CountdownActivity activity;

	StartupRunnable(CountdownActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		Settings.screenTurnedOn = true;
		// Posted with no payload once the flag is set, so the handler sees screenTurnedOn already
		// true.
		CountdownManager.postMessage(90, null);
	}
}
