package com.telsator.countdown;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Runnable which displays the touch-hint ("Touch and scroll up")
 */
final class TouchHintRunnable implements Runnable
{
	final InstructionsOverlay overlay;

	TouchHintRunnable(InstructionsOverlay parent)
	{
		this.overlay = parent;
	}

	@Override
	public final void run()
	{
		if (overlay.getView() != null)
		{
			// getView() has set container by this point, so the lookup below can run.
			overlay.showText(R.string.inst_touch_and_scroll);
			// show touch hint
			final ImageView handView = (ImageView)overlay.container.findViewById(R.id.instructions_hand);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			if (handView != null)
			{
				handView.setVisibility(View.VISIBLE);
				// The hand is placed over the fourth wheel column: its origin plus wheelsLeft plus
				// half an item width, less 20 px.
				final int startX = (int)(Settings.timeUnits[3].originX + Settings.wheelsLeft + WheelColumn.getItemWidth()/2 - 20f);
				rlp.leftMargin = startX;
				handView.setLayoutParams(rlp);
				Animation a = AnimationUtils.loadAnimation(overlay.context, R.anim.move_up_down);
				handView.startAnimation(a);
				a.setAnimationListener(new HandAnimationListener(overlay, handView));
			}
		}
	}
}
