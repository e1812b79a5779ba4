/*
 * Draws the unit labels "10h", "h", "10m", "m", "10s" and "s" centred above the six wheel columns
 * in Settings.timeUnits. refreshPaint sizes and styles the text from the wheel item width, then
 * lays out. layoutUnits recomputes the baseline and the horizontal offsets on each size change,
 * and also from onDraw when Settings.wheelsWidth differs from the width last laid out. Each
 * label's x is its offset plus its column's originX.
 */
package com.telsator.countdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

public final class TimeUnitsView extends View
{
	Paint paint = new Paint();
	float maxTextWidth = 120.0f, baseTextSize;
	int width, height;
	int digitCount = 0;
	float textSize = 24.0f, baselineY;
	float hourX, secondsX, minutesX, tensHourX, cachedWidth = 0.0f;
	int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	public TimeUnitsView(Context context)
	{
		super(context);

		refreshPaint();
	}

	public final void refreshPaint()
	{
		// The size is a quarter of the item width, clamped to 10 to 20 density units. For example,
		// an item width of 200 px at density 1.5 gives 50, which is clamped down to 30.
		textSize = WheelColumn.itemWidth / 4.0f;
		if (textSize < 10.0f * Settings.density)
			textSize = 10.0f * Settings.density;
		else if (textSize > 20.0f * Settings.density)
			textSize = 20.0f * Settings.density;
		paint.setTextSize(textSize);

		if (Settings.boldText)
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		else
			paint.setTypeface(Typeface.DEFAULT);

		paint.setColor(0xFFAAAAAA);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		baseTextSize = textSize;
		paint.setAntiAlias(true);
		layoutUnits();
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		layoutUnits();
	}

	// computes the text baseline and the horizontal offsets of the unit labels
	private void layoutUnits()
	{
		// The baseline is placed half the wheel view height plus half the text size above the
		// view's vertical centre, so the labels sit above the wheels.
		baselineY = (float)height / 2.0f - WheelColumn.getViewHeight() / 2.0f - textSize / 2;
		hourX = (width - Settings.wheelsWidth) / 2f;
		// Half the space beside the wheels plus half an item width centres a label over a column.
		// For example, a width of 720, wheelsWidth of 600 and itemWidth of 100 give (720 - 600 +
		// 100) / 2 = 110.
		secondsX = (width - Settings.wheelsWidth + WheelColumn.itemWidth) / 2f;
		minutesX = (width - Settings.wheelsWidth + WheelColumn.itemWidth) / 2f;
		tensHourX = (width - Settings.wheelsWidth + WheelColumn.itemWidth) / 2f;
		// cachedWidth lets onDraw detect a change in wheelsWidth and lay out again.
		cachedWidth = Settings.wheelsWidth;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		if (cachedWidth != Settings.wheelsWidth)
		{
			layoutUnits();
		}

		// Which hour labels are drawn depends on textSizeLevel; the minute and second labels are
		// always drawn.
		if (Settings.textSizeLevel.intValue() > 1)
			canvas.drawText("10h", tensHourX + Settings.timeUnits[0].originX, baselineY, paint);
		if (Settings.textSizeLevel.intValue() > 0)
			canvas.drawText("h", tensHourX + Settings.timeUnits[1].originX, baselineY, paint);
		canvas.drawText("10m", minutesX + Settings.timeUnits[2].originX, baselineY, paint);
		canvas.drawText("m", minutesX + Settings.timeUnits[3].originX, baselineY, paint);
		canvas.drawText("10s", secondsX + Settings.timeUnits[4].originX, baselineY, paint);
		canvas.drawText("s", secondsX + Settings.timeUnits[5].originX, baselineY, paint);
	}
}
