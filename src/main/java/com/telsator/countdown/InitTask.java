package com.telsator.countdown;

/**
 * Loads the settings off the UI thread once the application is created.
 */
final class InitTask implements Runnable {
	final CountdownApplication app;

	InitTask(CountdownApplication application) {
		this.app = application;
	}

	@Override
	public final void run() {
		// Runs on whatever thread this task is handed to.
		app.loadSettings();
	}
}
