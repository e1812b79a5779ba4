/*
 * Shows the tap-to-stop text with a right-aligned arrow at the stop icon. showArrowFor adds the
 * arrow only when it is not already attached.
 */
package com.telsator.countdown;

/**
 * Simple runnable to display stop-help hint
 */
final class TapToStopRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	TapToStopRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_tap_to_stop);
			overlay.showArrow(R.drawable.ic_action_stop, true, 0);
			overlay.showArrowFor(0);
		}
	}
}
