/*
 * Cancels the notification posted under the countdown tag and fixed id and, unless
 * Settings.keepOtherNotifications is set, every other notification of the app; the same cancels
 * run once on the worker thread and again on the main thread.
 */
package com.telsator.countdown;

import android.os.AsyncTask;

final class CancelNotificationTask extends AsyncTask {
	CancelNotificationTask(CountdownManager countdownManager) {
		owner = countdownManager;
	}

	protected final Object doInBackground(Object[] aobj) {
		CountdownManager.getNotificationManager().cancel("com.telsator.countdown.NOTIFICATION", 0x3a7beaf);
		if (!Settings.keepOtherNotifications)
			CountdownManager.getNotificationManager().cancelAll();
		return null;
	}

	/**
	 * Cancelling again after the background pass is harmless because cancel calls with nothing
	 * left to remove have no effect.
	 */
	protected final void onPostExecute(Object obj) {
		CountdownManager.getNotificationManager().cancel("com.telsator.countdown.NOTIFICATION", 0x3a7beaf);
		if (!Settings.keepOtherNotifications)
			CountdownManager.getNotificationManager().cancelAll();
	}

	final CountdownManager owner;
}
