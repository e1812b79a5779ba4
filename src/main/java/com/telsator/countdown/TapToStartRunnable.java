package com.telsator.countdown;

/**
 * Runnable to show "Tap to start" hint via instructions overlay.
 */
final class TapToStartRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	TapToStartRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_tap_to_start);
			// The arrow is aligned to the right edge with no margin.
			overlay.showArrow(R.drawable.ic_action_start, true, 0);
			overlay.showArrowFor(0);
		}
	}
}
