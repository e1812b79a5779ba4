package com.telsator.countdown;

import android.content.Intent;
import android.view.View;

import com.crash.reporting.ErrorReporter;

/**
 * Click handler for history items in HistoryAdapter;
 * moves the selected entry to the top of the list and starts the countdown.
 */
final class HistoryItemClickListener implements View.OnClickListener
{
	final HistoryAdapter owner;
	private final int position;
	private final HistoryEntry entry;

	HistoryItemClickListener(HistoryAdapter adapter, int pos, HistoryEntry historyEntry)
	{
		this.owner = adapter;
		this.position = pos;
		this.entry = historyEntry;
	}

	@Override
	public final void onClick(View v)
	{
		// move to top of history
		HistoryAdapter.historyItems.remove(position);
		// The entry was removed first, so re-inserting it at index 0 leaves exactly one copy of it
		// in the list.
		HistoryAdapter.historyItems.add(0, entry);
		HistoryAdapter.scheduleSave();
		
		// Set repeatTo to this time, negative for clock time, positive
		// for countdown time
		CountdownManager.getInstance().putLongPref(CounterKey.repeat_to, entry.millis * (entry.negative ? -1 : 1));

		if (Settings.repeatEnabled && !Settings.running)
		{	// repeat is enabled, start
			final long millis = entry.millis;
			if (entry.negative)
			{
				// The eight slots are filled by splitTimeDigits; slots 1-2 and 3-4 are read back
				// as two two-digit values for setAlarmTime.
				int[] ndigits = new int[8];
				CountdownManager.splitTimeDigits(ndigits, millis);
				final int eta1 = ndigits[1] * 10 + ndigits[2], eta2 = ndigits[3] * 10 + ndigits[4];
				CountdownManager.setAlarmTime(eta1, eta2);
			}
			else
			{
				// Interval and due time are both derived from totalTime, so all three must be set
				// together.
				TimerState.totalTime = millis;
				TimerState.interval = TimerState.totalTime;
				TimerState.dueTime = System.currentTimeMillis() + TimerState.totalTime;
			}
			// A snooze counts the total time from the start.
			TimerState.startTime = TimerState.dueTime - TimerState.totalTime;

			// The timer state is filled in before the alarms and the service start; the values are
			// persisted only after the service has started.
			Settings.sessionActive = true;
			ErrorReporter.setKey("service_lifecycle", "start from history");
			CountdownApplication.getInstance().scheduleAlarms();
			CountdownApplication.getInstance().startAlertService();

			CountdownManager.getInstance().putLongPref(CounterKey.due, TimerState.dueTime);
			CountdownManager.getInstance().putLongPref(CounterKey.total_time, TimerState.totalTime);
			CountdownManager.getInstance().putLongPref(CounterKey.interval, TimerState.interval);
			Settings.running = true;
		}
		else
		{	// repeat is disabled, start activity
			Intent in = new Intent(owner.activity, CountdownActivity.class);	
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("rollback", (entry.negative ? "-" : "") + entry.millis);
			owner.activity.startActivity(in);
			
			// The rating prompt is posted only when the entry was already at the top of the list.
			if (position == 0 && !Settings.ratingShown && !CountdownManager.getInstance().isFeatureAdvertised("_rs"))
			{
				CountdownManager.postMessage(101, "_rs");
			}
		}
		// An empty label is stored as null, so an unlabeled entry clears the saved label.
		TimerState.label = "".equals(entry.label) ? null : entry.label;
		CountdownManager.getInstance().putStringPref(PrefKey.label, TimerState.label);
		// The activity finishes on both paths.
		owner.activity.finish();		
	}
}
