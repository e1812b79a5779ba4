/*
 * Relative layout that AlarmController.setupLayout configures on creation; while no countdown
 * runs, it intercepts every touch so its children never receive one.
 */
package com.telsator.countdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.telsator.countdown.util.AlarmController;

public class MTARelativeLayout extends RelativeLayout
{
	public MTARelativeLayout(Context context, AttributeSet attrs)
	{
		super( context, attrs );

		AlarmController.setupLayout(this,null);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		return !Settings.running;
	}
}
