/*
 * Shows the tap-to-reset text with an arrow at the reset icon, inset from the right by
 * arrowMarginLeft, then queues the resume hint 3 seconds later.
 */
package com.telsator.countdown;

/**
 * Simple runnable to display "x to reset" instruction
 */
final class TapToResetRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	TapToResetRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_tap_to_reset);
			overlay.showArrow(R.drawable.ic_action_zero, true, overlay.arrowMarginLeft);
			overlay.showArrowFor(0);
			overlay.container.postDelayed(overlay.resumeTask, 3000);
		}
	}
}
