/*
 * Ends the touch hint. It hides the hand image and starts a fade-out of the instruction text that
 * begins after 3 seconds, on the overlay reached through the animation listener.
 */
package com.telsator.countdown;

import android.view.View;
import android.widget.ImageView;

/**
 * Task for hiding hand
 */
final class HandHideRunnable implements Runnable
{
	private final ImageView hand;
	final HandAnimationListener outer;

	HandHideRunnable(HandAnimationListener handAnimationListener, ImageView view)
	{
		this.outer = handAnimationListener;
		this.hand = view;
	}

	@Override
	public final void run()
	{
		hand.setVisibility(View.GONE);
		outer.overlay.fadeOutText(3000);
	}
}
