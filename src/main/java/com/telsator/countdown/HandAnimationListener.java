package com.telsator.countdown;

import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * When the touch-hint hand has moved up and down, HandHideRunnable hides it and fades out the
 * hint text.
 */
final class HandAnimationListener implements Animation.AnimationListener
{
	final InstructionsOverlay overlay;
	private final ImageView hand;

	HandAnimationListener(InstructionsOverlay parent, ImageView hand)
	{
		this.overlay = parent;
		this.hand = hand;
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
		// Posted to the hand's queue instead of run inside the animation callback, as
		// ArrowHideListener does for the arrow.
		hand.post(new HandHideRunnable(this, hand));
	}
}
