/*
 * Shows the more-help text with an arrow at the help icon for 1 second, then schedules the
 * completion task on the overlay's view 5 seconds later.
 */
package com.telsator.countdown;

/**
 * Shows 'more help' hint
 */
final class MoreHelpRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	MoreHelpRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_more_help);
			overlay.showArrow(R.drawable.ic_action_help, false, overlay.arrowMarginRight);
			overlay.showArrowFor(1000);
			overlay.container.postDelayed(overlay.completeTask, 5000);
		}
	}
}
