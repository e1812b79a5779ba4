package com.telsator.countdown;

import android.view.animation.Animation;

/**
 * When the action-bar arrow has faded in and out, it is removed (posted, since a view is not
 * removed while it draws), and the hint text fades out after the duration given to showArrowFor.
 */
final class ArrowHideListener implements Animation.AnimationListener, Runnable
{
	final InstructionsOverlay overlay;
	private final long duration;

	ArrowHideListener(InstructionsOverlay parent, long duration)
	{
		this.overlay = parent;
		this.duration = duration;
	}

	@Override
	public final void onAnimationStart(Animation animation)
	{
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// The arrow is still drawing when its animation ends, so its removal is posted to the
		// container's queue. The text fade starts at once.
		overlay.container.post(this);
		overlay.fadeOutText(duration);
	}

	@Override
	public final void run()
	{
		overlay.removeArrow();
	}
}
