package com.telsator.countdown;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsator.sound.StringResources;

/**
 * Controller of the main screen. It has no view of its own: CountdownActivity adds it without a
 * container, and it works on the views of the activity's content view (R.layout.main). Its
 * MainHandler receives what CountdownManager.postMessage sends.
 */
public final class CountdownFragment extends Fragment
{
	MainHandler handler = null;
	CountdownWheelView countdownView = null;
	ProgressBar progressView = null;
	InstructionsOverlay instructionsOverlay = null;
	private TimeUnitsView unitsView = null;
	private TextView statusText = null, alarmText = null, labelText = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new MainHandler(this);
		// CountdownManager keeps only a weak reference; this field keeps the handler alive.
		CountdownManager.setWeakHandler(handler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// MainHandler may have found the views already, on an earlier message.
		if (countdownView == null)
			initViews();
		refreshState();
		// The placer shows the instructions only while help is enabled.
		handler.post(new InstructionsPlacer(this));
	}

	final void initViews()
	{
		FragmentActivity activity = getActivity();
		// Found through the activity, since the fragment has no view. The activity's content view
		// must already be R.layout.main.
		countdownView = (CountdownWheelView)activity.findViewById(R.id.countdown_view);
		progressView = (ProgressBar)activity.findViewById(R.id.countdown_progress);
		statusText = (TextView)activity.findViewById(R.id.status_text);
		alarmText = (TextView)activity.findViewById(R.id.alarm_text);
		labelText = (TextView)activity.findViewById(R.id.label_text);
		// The unit captions have no XML constructor. They fill main_place behind the wheels, whose
		// centre they share, so that their baseline falls just above the wheels.
		unitsView = new TimeUnitsView(activity);
		((RelativeLayout)activity.findViewById(R.id.main_place)).addView(unitsView, 0,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The first line: the time set, or a message.
	 */
	final void setStatusText(String text)
	{
		statusText.setText(text);
	}

	/**
	 * The second line: when a running countdown ends.
	 */
	final void setAlarmText(String text)
	{
		alarmText.setText(text);
	}

	/**
	 * The third line: the running countdown's label.
	 */
	final void setLabelText(String text)
	{
		labelText.setText(text);
	}

	/**
	 * The wheels came to rest with the timer stopped, so no time is left over from an earlier
	 * countdown; InstructionsHandler only takes events while remainingTime is within a tick of
	 * Settings.lastTick.
	 */
	static void resetState()
	{
		TimerState.remainingTime = 0;
	}

	/**
	 * Lays out the wheels again and redraws them; the wheel view then posts message 2.
	 */
	final void refresh()
	{
		countdownView.refresh();
	}

	/**
	 * Shows the running countdown's time, end and label, and its progress.
	 */
	final void updateCountdown()
	{
		// While stopped, the three lines keep their text and only the progress is updated.
		if (Settings.running)
		{
			setStatusText(TimerState.displayText);
			// Read from dueTime, which a snooze moves on.
			setAlarmText(StringResources.getCachedString(R.string.finished) + " " + CountdownManager.getAlarmText());
			setLabelText(TimerState.label);
		}
		updateProgress();
	}

	/**
	 * Brings the menu, the texts and the wheels in line with a changed timer state.
	 */
	final void refreshState()
	{
		FragmentActivity activity = getActivity();
		// Without an activity the menu is skipped, but the texts and the wheels are still updated.
		if (activity != null)
		{
			((CountdownActivity)activity).updateMenu();
		}
		updateCountdown();
		// Runs after the texts are set, so the wheels start from the updated state.
		countdownView.startThread();
	}

	/**
	 * The alarm was dismissed or repeated: its end and label no longer apply.
	 */
	final void updateAlarmUi()
	{
		// Cleared here because refreshState rewrites these lines only while the timer runs.
		setAlarmText("");
		setLabelText("");
		refreshState();
	}

	/**
	 * Keeps the screen on while the countdown runs when the screen timeout mode is 1, and runs the
	 * progress bar from the share already counted down to 100 at the due time.
	 */
	final void updateProgress()
	{
		Window window = getActivity().getWindow();
		// Any other mode, or a stopped timer, clears the flag, so the screen may time out again.
		if (Settings.running && Settings.screenTimeoutMode == 1)
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		long remaining = TimerState.dueTime - System.currentTimeMillis();
		// The running animation is cleared before either branch, so an old run never goes on
		// beside a new one or a reset bar.
		progressView.clearAnimation();
		if (Settings.running && remaining > 0)
		{
			// The bar starts at the share already done. For example, with totalTime 600000 and
			// 150000 ms left it starts at 75 and reaches 100 when remaining runs out.
			ProgressAnimation animation = new ProgressAnimation(this, progressView,
					100.0f * (TimerState.totalTime - remaining) / TimerState.totalTime);
			animation.setDuration(remaining);
			progressView.startAnimation(animation);
		}
		else
			progressView.setProgress(0);
	}

	/**
	 * The wheel view's window became visible: the digit layout, the wheel's size and the captions
	 * follow settings that may have changed meanwhile.
	 */
	final void updateLayout()
	{
		countdownView.reload();
		// reload may change the digit layout, so the wheel is measured again.
		countdownView.requestLayout();
		// The captions' paint is rebuilt before invalidate redraws them.
		unitsView.refreshPaint();
		unitsView.invalidate();
	}

	/**
	 * GONE, not INVISIBLE, so the mark's space is freed.
	 */
	final void hideSoundProblem()
	{
		getActivity().findViewById(R.id.sound_problem).setVisibility(View.GONE);
	}

	/**
	 * The "_rs" tip, offered once: the repeat button on the alert screen.
	 */
	final void showReplaySessionTip()
	{
		TipContent tip = new ReplaySessionTip();
		Dialog dialog = new Dialog(getActivity());
		// requestWindowFeature must come before setContentView, or the dialog throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tip_dialog);
		((TextView)dialog.findViewById(R.id.tip_title)).setText(tip.getTitle());
		((TextView)dialog.findViewById(R.id.tip_message)).setText(tip.getMessage());
		// The yes and no listeners get the dialog so that they can close it.
		dialog.findViewById(R.id.tip_yes).setOnClickListener(new ConfirmYesClickListener(tip, dialog));
		dialog.findViewById(R.id.tip_no).setOnClickListener(new ConfirmNoClickListener(tip, dialog));
		dialog.show();
	}
}
