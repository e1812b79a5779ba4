package com.telsator.countdown;

/**
 * Simple runnable to display resume-timer message
 */
final class ResumeRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	ResumeRunnable(InstructionsOverlay parent)
	{
		overlay = parent;
	}

	@Override
	public final void run()
	{
		// The resume hint runs only while displayHidden is false.
		if (!Settings.displayHidden && overlay.getView() != null)
		{
			overlay.showText(R.string.inst_resume);
			overlay.showArrow(R.drawable.ic_action_start, true, 0);
			overlay.showArrowFor(0);
			Settings.flags[1] = true; // resume hint shown
		}
	}
}
