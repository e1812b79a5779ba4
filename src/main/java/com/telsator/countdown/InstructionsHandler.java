package com.telsator.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles messages sent to instructions thread
 */
final class InstructionsHandler extends Handler
{
	/** Instructions thread */
	final InstructionsThread thread;

	InstructionsHandler(InstructionsThread instructionsThread)
	{
		super();
		this.thread = instructionsThread;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		// If the overlay has been collected, the looper is stopped and the handler detached.
		if (thread.ownerRef == null || thread.ownerRef.get() == null)
		{
			quitLooper();
			return;
		}

		InstructionsOverlay overlay = thread.ownerRef.get();
		boolean process = false; // set true only while instructions are pending and the timer is not running on

		if (Settings.instructionsPending)
		{	// instructions pending, determine whether to end completely...
			// Instructions end once the timer runs with a remaining time more than one tick ahead
			// and an interval above two minutes.
			if (Settings.running && TimerState.remainingTime - Settings.lastTick > 1 && TimerState.interval > 60000 * 2)
			{	// if user has started the timer, ignore further instructions
				Settings.instructionsPending = false;
				overlay.cancelTasks();
				overlay.container.postDelayed(overlay.moreHelpTask, 500); // show the more-help hint
			}
			else
			{
				process = true;
			}
		}

		// Events are handled only when the remaining time is within one tick of lastTick.
		if (process && TimerState.remainingTime - Settings.lastTick <= 1 && overlay.getView() != null)
		{	// display instruction according to event (message) received
			switch (msg.what)
			{
				case 0:
					if (!Settings.flags[0] && Settings.duration <= 0)
					{	// show touch hint
						overlay.cancelTasks();
						// The non-short-circuit & evaluates both sides; each is side-effect free.
						if (TimerState.remainingTime == 0 & !overlay.shown)
						{	// show welcome
							overlay.container.post(overlay.welcomeTask);
						}
						else
						{
							overlay.container.postDelayed(overlay.touchHintTask, 2000);
						}
					}
					break;
				case 1:
					Settings.flags[6] = true; // set welcome shown
					Settings.flags[0] = true; // set touch-hint shown
					if (!Settings.flags[1] && Settings.duration != 0)
					{	// show start to resume hint
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.tapToStartTask, 2000);
					}
					break;
				case 2:
					Settings.flags[1] = true; // set resume hint shown
					if (!Settings.flags[2] && Settings.running)
					{	// show stop hint
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.tapToStopTask, 2000);
					}
					break;
				case 3:
					Settings.flags[2] = true; // set stop hint shown
					if (!Settings.flags[3] && Settings.duration != 0)
					{	// show reset hint
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.tapToResetTask, 2000);
					}
					break;
				case 4:
					Settings.flags[4] = true; // set STARTTO hint shown
					// flags[4] is set just above, so this branch never runs.
					if (!Settings.flags[4] && Settings.duration != 0)
					{
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.tapToStartToTask, 2000);
					}
					break;
				case 5:
					if (!Settings.flags[5])
					{	// show more-help hint if instructions not completed
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.moreHelpTask, 2000);
					}
					break;
				case 6:
					if (!Settings.flags[6])
					{	// show welcome message if not yet shown
						overlay.cancelTasks();
						overlay.container.post(overlay.welcomeTask);
					}
					break;
				case 8:
					Settings.flags[3] = true; // set reset hint shown
					if (!Settings.flags[4])
					{	// show way-point hint
						overlay.cancelTasks();
						overlay.container.postDelayed(overlay.tapToStartToTask, 3000);
					}
					break;
				// This tears down the thread's looper and releases the overlay.
				case 100:
					// end instructions
					quitLooper();
					overlay.clearView();
					thread.ownerRef.clear(); // allow GC
					break;
				default:
					break;
			}
		}
	}

	private static void quitLooper()
	{
		Looper disp = Looper.myLooper();
		if (disp != null)
		{
			disp.quit();
			// The handler is cleared only when a looper was present.
			CountdownManager.setHandler(null);
		}
	}

}
