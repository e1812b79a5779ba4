package com.telsator.countdown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Asked when start is chosen with nothing on the wheels: the time of day to count down to. The
 * text under the picker tells whether that is today or tomorrow.
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
		TimePicker.OnTimeChangedListener
{
	private TimePicker timePicker = null;
	private TextView whenText = null;

	static ConfirmDialogFragment newInstance()
	{
		return new ConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Inflated with no parent, since the AlertDialog hosts the view through setView.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.confirm_dialog, null);
		timePicker = (TimePicker)view.findViewById(R.id.confirm_time);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		timePicker.setOnTimeChangedListener(this);
		whenText = (TextView)view.findViewById(R.id.confirm_when);
		// The listener fires only on changes, so the text for the picker's starting time is filled
		// here once.
		onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		whenText.setText(CountdownManager.describeAlarmTime(hourOfDay, minute));
	}

	/**
	 * Starts the countdown to the time chosen, as CountdownActivity.onNewIntent does, and records
	 * it as the start menu records a duration. A time of day is kept negated, in the digits that
	 * splitTimeDigits reads back: 14:30 is -(14 h + 30 min) in milliseconds.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		// This cast holds only while the host activity is a CountdownActivity.
		CountdownActivity activity = (CountdownActivity)getActivity();
		// The time is set before doStart starts the countdown, and refresh then redraws the
		// wheels.
		CountdownManager.setAlarmTime(hour, minute);
		activity.doStart();
		activity.fragment.refresh();
		long timeOfDay = -(hour * 3600000L + minute * 60000L);
		HistoryAdapter.recordEntry(timeOfDay);
		// Stored under repeat_to in the same negated form as the history entry.
		CountdownManager.getInstance().putLongPref(CounterKey.repeat_to, timeOfDay);
	}
}
