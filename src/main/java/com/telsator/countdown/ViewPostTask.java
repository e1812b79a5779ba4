package com.telsator.countdown;

import android.view.View;

/**
 * Posted to appear exactly at dueTime: shows the alert's content and marks the alarm unset, as
 * onCreate does when the due time has already passed.
 */
final class ViewPostTask implements Runnable
{
	final CountdownAlert alert;
	private final View root;

	ViewPostTask(CountdownAlert alert, View root)
	{
		this.alert = alert;
		this.root = root;
	}

	@Override
	public final void run()
	{
		alert.setContentView(root);
		// The timer is marked stopped only when the content appears, not when this task is posted.
		Settings.running = false;
	}
}
