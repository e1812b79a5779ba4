/*
 * Set on the instructions text's fade-out; only its end acts.
 */
package com.telsator.countdown;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the instructions text once it has faded out.
 */
final class FadeOutListener implements Animation.AnimationListener
{
	final InstructionsOverlay overlay;

	FadeOutListener(InstructionsOverlay parent)
	{
		this.overlay = parent;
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
		// INVISIBLE, not GONE, so the text keeps its space and the overlay's layout does not
		// shift.
		overlay.textView.setVisibility(View.INVISIBLE);
	}
}
