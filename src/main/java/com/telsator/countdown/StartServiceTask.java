/*
 * Reads TimerState.dueTime when run, not when built, so a due time changed after posting still
 * reaches CountdownService under CounterKey.due's name.
 */
package com.telsator.countdown;

import android.content.Intent;

/**
 * Starts CountdownService with the current due time.
 */
final class StartServiceTask implements Runnable {
	final CountdownApplication app;

	StartServiceTask(CountdownApplication application) {
		this.app = application;
	}

	@Override
	public final void run() {
		Intent intent = new Intent(app, CountdownService.class);
		intent.putExtra(CounterKey.due.name(), TimerState.dueTime);
		app.startService(intent);
	}
}
