package com.telsator.countdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Manages in-app instructions, or "comic help"
 */
public final class InstructionsOverlay
{
	/**
	 * Steps are run as Runnables posted to container, so container must be non-null before any
	 * step or cancelTasks runs.
	 */
	Context context = null;
	ViewGroup container = null;
	TextView textView = null;
	ViewGroup arrowContainer = null;
	ImageView arrowIcon = null;
	boolean shown = false;
	Runnable touchHintTask = new TouchHintRunnable(this);
	Runnable tapToStartTask = new TapToStartRunnable(this);
	Runnable tapToStopTask = new TapToStopRunnable(this);
	Runnable moreHelpTask = new MoreHelpRunnable(this);
	Runnable completeTask = new CompleteRunnable(this);
	Runnable tapToResetTask = new TapToResetRunnable(this);
	Runnable tapToStartToTask = new TapToStartToRunnable(this);
	Runnable welcomeTask = new WelcomeRunnable(this);
	Runnable resumeTask = new ResumeRunnable(this);
	int arrowMarginLeft, arrowMarginRight;

	static int instanceCount = 0;

	/**
	 * The thread is started before the margins are read.
	 */
	public InstructionsOverlay(Context c)
	{
		this.context = c;
		// start thread to process instructions
		new InstructionsThread(this).start();
		
		arrowMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width);
		arrowMarginRight = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_home_width);
	}

	/**
	 * The next getView() call inflates a new layout.
	 */
	public final void clearView()
	{
		container = null;
	}

	/**
	 * Gets the view containing the instructions and overlay (comic help)
	 */
	public final ViewGroup getView()
	{	// get view if not set
		if (container != null)
			return container;
		container = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.instructions, null);
		if (container == null)
			return null;
		// set default layout
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(rlp);
		return container;
	}

	/**
	 * Fades in instructions text using the resource ID given
	 * @param nStringID Resource ID of string to display
	 */
	void showText(int nStringID)
	{
		// textView is looked up once and then cached.
		if (textView == null)
			textView = (TextView)container.findViewById(R.id.instructions_text);
		if (textView != null)
			textView.setText(nStringID);
		Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(a);
	}

	/**
	 * Fades out the displayed text after the delay given
	 * @param delay start offset of the fade-out animation, in milliseconds
	 */
	void fadeOutText(long delay)
	{
		if (textView == null)
			textView = (TextView)container.findViewById(R.id.instructions_text);	
		Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_out);	
		// A delay of zero or less fades out immediately.
		if (delay > 0)
			a.setStartOffset(delay);
		textView.startAnimation(a);
		a.setAnimationListener(new FadeOutListener(this));
	}

	/**
	 * Prepares the action-bar arrow view and sets its icon
	 */
	final void showArrow(Integer res, boolean alignEnd, int margin)
	{
		// The arrow is built only once, so alignEnd and margin take effect only on the first call
		// after removeArrow.
		if (arrowContainer == null)
		{
			arrowContainer = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.lo_up_arrow, null);
			arrowIcon = (ImageView)arrowContainer.findViewById(R.id.up_arrow_icon);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.topMargin = 5;
			if (alignEnd)
			{
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rlp.rightMargin = margin;
			}
			else
			{
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				rlp.leftMargin = margin;
			}
			arrowContainer.setLayoutParams(rlp);
		}

		// Passing null keeps the current icon.
		if (res != null)
			arrowIcon.setImageResource(res);
	}

	/**
	 * Removes the action-bar arrow from the instructions view
	 */
	final void removeArrow()
	{
		container.removeView(arrowContainer);
		arrowContainer = null;
	}

	/**
	 * Shows action-bar arrow which "points" to an item on the action bar,
	 * explaining its function.
	 */
	final void showArrowFor(long duration)
	{
		// The arrow is added only if it has no parent, which prevents adding the same view twice.
		if (arrowContainer.getParent() == null)
		{
			Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in_out_3000);
			arrowContainer.startAnimation(a);
			container.addView(arrowContainer);
			a.setAnimationListener(new ArrowHideListener(this, duration));
		}
	}

	/**
	 * Remove the various instruction tasks from the application's UI thread
	 */
	final void cancelTasks()
	{
		// resumeTask and tapToStartToTask are not removed here.
		container.removeCallbacks(touchHintTask);
		container.removeCallbacks(tapToStartTask);
		container.removeCallbacks(tapToStopTask);
		container.removeCallbacks(tapToResetTask);
		container.removeCallbacks(moreHelpTask);
		container.removeCallbacks(completeTask);
		container.removeCallbacks(welcomeTask);
	}
}
