package com.telsator.countdown;

/**
 * Hands the refreshed due time of serviceIntent to the running CountdownService, which then
 * schedules its ticks anew. stopAlertService cancels it before the service is stopped.
 */
final class RefreshServiceTask implements Runnable {
	final CountdownApplication app;

	RefreshServiceTask(CountdownApplication application) {
		this.app = application;
	}

	@Override
	public final void run() {
		// A null intent means there is no service to refresh, so nothing is started.
		if (app.serviceIntent != null) {
			app.startService(app.serviceIntent);
		}
	}
}
