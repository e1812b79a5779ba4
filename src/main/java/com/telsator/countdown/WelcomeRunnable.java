/*
 * Shows the welcome text and fades it out starting at 5 seconds. It marks the welcome as shown on
 * the overlay and in Settings.flags[6], and schedules the touch hint 5 seconds later.
 */
package com.telsator.countdown;

/**
 * Runnable which shows welcome instructions
 */
final class WelcomeRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	WelcomeRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_welcome);
			overlay.fadeOutText(5000);
			overlay.shown = true; // welcome shown
			overlay.container.postDelayed(overlay.touchHintTask, 5000);
			Settings.flags[6] = true; // welcome shown
		}
	}
}
