package com.telsator.countdown;

/**
 * Simple runnable to display hint for way-point feature
 */
final class TapToStartToRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	TapToStartToRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_tap_to_start_to);
			overlay.showArrow(R.drawable.ic_action_start_to, true, 0);
			overlay.showArrowFor(0);
			// The resume hint follows 7000 ms later.
			overlay.container.postDelayed(overlay.resumeTask, 7000);
			// The flag is set when the hint is shown, not when the user taps.
			Settings.flags[4] = true; // way-point hint shown
		}
	}
}
