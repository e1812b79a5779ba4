/*
 * Shows the final "complete" instruction with an arrow at the preferences icon for 10 seconds,
 * then stores help as disabled and marks instructions finished, so no further hints are queued.
 */
package com.telsator.countdown;

/**
 * Runnable which displays final instructions ("Complete")
 */
final class CompleteRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	CompleteRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			overlay.showText(R.string.inst_complete);
			// The left margin is the sum of both action-bar button widths, which moves the arrow
			// past two button slots from the left edge.
			overlay.showArrow(R.drawable.ic_action_prefs, false, overlay.arrowMarginRight + overlay.arrowMarginLeft);
			overlay.showArrowFor(10000);
			CountdownManager.getInstance().putBooleanPref(SettingKey.help_enabled, false);
			Settings.instructionsPending = false;
			Settings.flags[5] = true; // instructions completed
		}
	}
}
