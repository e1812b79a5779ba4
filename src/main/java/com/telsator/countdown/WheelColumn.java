/*
 * Draws one vertically scrolling digit column from shared bitmaps. Its position is a single pixel
 * offset set by scrollBy, selectIndex and snapTo, moved by advance each frame and turned into
 * bitmap positions by draw. Item size and view height are static, so updateMetrics must run after
 * the bitmaps load and before setItemCount or draw.
 */
package com.telsator.countdown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A single scrolling column of the wheel. Item metrics are shared by all columns.
 */
final class WheelColumn  {
	/**
	 * Indexed by item index, one bitmap for each item from 0 to itemCount.
	 */
	static Bitmap[] digitBitmaps = null;
    static Bitmap separatorBitmap = null;
    static Bitmap bannerBitmap = null;

	/** Height of a single item within the column, in pixels. */
    static int itemHeight = 0;

	/** Height of wheel view, in pixels. */
    static int viewHeight = 0;

    static int separatorHeight = 0;
    static int separatorWidth = 0;

	/** Offset to center an item in the view. */
    static int centerOffset = 0;

	public static int itemWidth = 0;


    private static Paint paint = null;
    static float scaleFactor = 1.0F;

    static int labelSize = 40;

	/** Highest item index of this wheel. */
	int itemCount = 0;

	/** Total height (px) of all items within this wheel. */
	int cycleHeight = 0;

	int originX = 0;

	float originY = 0;

	/** Index of the currently selected item. */
	int selectedIndex = 0;

	/** Vertical scroll offset, in pixels. */
	float offset = 0;
	float velocity = 0;

        long velocityTime = -1;
        private float minVelocity = 0.2F;
        private float friction = 0.9F;
        private boolean dirty=true;
        private float snapOffset = 0f;

    int currentIndex;

    int lastSelected = -1;


    Rect bounds = new Rect();

	public WheelColumn() {
		if (paint == null) {
		    initPaint();
		}
	}

	public static void updateMetrics() {
	    itemHeight = digitBitmaps[0].getHeight();
	    viewHeight = bannerBitmap.getHeight();
	    separatorHeight = separatorBitmap.getHeight();
	    separatorWidth = separatorBitmap.getWidth();
	    // A 300 px view with 100 px items gives 100.
	    centerOffset = (viewHeight - itemHeight) / 2;
	    itemWidth = digitBitmaps[0].getWidth();
	}

	public final void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		// Items run from 0 to itemCount, so itemCount 9 with 100 px items gives a 1000 px cycle.
		this.cycleHeight = itemHeight * (this.itemCount + 1);
		selectIndex(this.selectedIndex);
	}

	public final void setPosition(int newOriginX, float newOriginY) {
		this.originX = newOriginX;
		this.originY = newOriginY;
	}

	public final void fling(float velocity) {
		this.velocity = velocity;
		this.velocityTime = System.currentTimeMillis();
	}

	public static int getItemWidth() {
		return WheelColumn.itemWidth;
	}

	public static int getViewHeight() {
		return viewHeight;
	}

	public final void selectIndex(int newSelectedIndex) {
		this.selectedIndex = newSelectedIndex;
		this.lastSelected = newSelectedIndex;
		// Index 3 with 100 px items and centerOffset 100 gives -200, so item 3's top lands at
		// originY + 100.
		this.offset = (WheelColumn.itemHeight * (-selectedIndex)) + centerOffset;
		dirty=true;
	}

	public final void scrollBy(final float delta) {
	    if (delta != 0.0F) {
	        this.dirty=true;
	        this.offset = this.offset + delta;
	        // One wrap keeps offset within [-cycleHeight, 0] as long as each step is shorter than
	        // a cycle.
	        if (offset < (-cycleHeight)) {
	            offset = offset + cycleHeight;
	        } else if (offset > 0) {
	            offset = offset - cycleHeight;
	        }
	        // Picks the item nearest the center line: offset -200 with centerOffset 100 and 100 px
	        // items gives 3; each change triggers a short vibration.
	        selectedIndex = Math.round(Math.abs(offset - centerOffset) / itemHeight) % (itemCount + 1);
	        if (lastSelected != selectedIndex) {
	            AlarmSoundPlayer.vibrateBriefly();
	        }
	        lastSelected = selectedIndex;
	    }
	}



    /**
     * Rests the column on index and returns true, unless currentDigit differs and timeOffset is
     * under 400. Then it is pushed up by timeOffset/400 of an item, half an item at 200, and
     * returns false.
     */
    public final boolean snapTo(final int index,
            final int currentDigit,
            final long timeOffset) {
        boolean alreadyAtTarget = true;
        this.dirty=true;
        this.selectedIndex = index;
        if ( (currentDigit != index) && timeOffset < 400) {
            this.offset = -itemHeight * index + centerOffset - itemHeight*(timeOffset/400f);
            alreadyAtTarget = false;
        }
        else {
            this.offset = -itemHeight * index + centerOffset;
        }

        return alreadyAtTarget;
    }


    /**
     * Draws the visible items of this column.
     * 
     * @param canvas
     *            Canvas to draw into.
     */
    final void draw(final Canvas canvas) {
        if (offset > 0) {
            offset -= cycleHeight;
        }
        else if (offset == -cycleHeight) {
            offset = 0;
        }

        // draw the integer digits at this column

        currentIndex = (int) -offset / WheelColumn.itemHeight;
        // Folds an out-of-range index back among the items.
        if (currentIndex < 0 || currentIndex > itemCount) {
            currentIndex = (currentIndex % itemCount + itemCount) % itemCount;
        }
        // Up to four items are drawn, wrapping past itemCount to 0; a wrapped item is drawn one
        // cycleHeight lower, so with itemCount 9 and currentIndex 8, items 0 and 1 follow item 9.
        final int nextIndex = (currentIndex + 1) > itemCount ? 0 : (currentIndex + 1);
        final int nn2n = (nextIndex + 1) > itemCount ? 0 : (nextIndex + 1);
        final int nn3n = (nn2n + 1) > itemCount ? 0 : (nn2n + 1);

        canvas.drawBitmap(digitBitmaps[currentIndex], originX, originY + offset + (currentIndex * WheelColumn.itemHeight), paint);
        if (nextIndex > 0) {
            canvas.drawBitmap(digitBitmaps[nextIndex], originX, originY + offset + (nextIndex * WheelColumn.itemHeight), paint);
        }
        else {
            canvas.drawBitmap(digitBitmaps[nextIndex], originX, originY + offset + (nextIndex * WheelColumn.itemHeight) + cycleHeight, paint);
        }
        if (nn2n > 1) {
            canvas.drawBitmap(digitBitmaps[nn2n], originX, originY + offset + (nn2n * WheelColumn.itemHeight), paint);
        }
        else {
            canvas.drawBitmap(digitBitmaps[nn2n], originX, originY + offset + (nn2n * WheelColumn.itemHeight) + cycleHeight, paint);
        }
        if (Settings.wheelColumnRowsVisible > 2) {
            if (nn3n > 2) {
                canvas.drawBitmap(digitBitmaps[nn3n], originX, originY + offset + (nn3n * WheelColumn.itemHeight), paint);
            }
            else {
                canvas.drawBitmap(digitBitmaps[nn3n], originX, originY + offset + (nn3n * WheelColumn.itemHeight) + cycleHeight, paint);
            }
        }
        dirty = false;
    }

    public final void drawSeparator(
            final Canvas canvas,
            final WheelColumn rc) {
        if (Settings.colonOn) {
            // Centers the separator between this column's right edge and rc's left edge: originX
            // 0, itemWidth 80 and rc.originX 100 give 91, then 2 px further left.
            final float posix = (originX + WheelColumn.itemWidth + rc.originX+2) /2.0F;
            final float posy = originY + WheelColumn.viewHeight / 2f;
            canvas.drawBitmap(separatorBitmap, posix - (separatorWidth / 2f) - 2, posy - (separatorHeight / 2f), paint);
        }
    }

    /**
     * Returns true while the column moves. A fling above 0.2 px/ms scrolls by velocity times
     * elapsed ms and loses 10% per frame, so 1 px/ms stops after 16 frames. The column then snaps
     * to its item; at zero velocity, an index above 0 runs Settings.calculateTime.
     */
    public final boolean advance() {
        dirty = true;
        if (Math.abs(velocity) > (minVelocity)) {
            long time = System.currentTimeMillis();
            scrollBy(velocity * (time - velocityTime));
            velocityTime = time;
            velocity *= friction;
            return true;
        }
        if (velocity != 0) {
            final float selectedTop = (WheelColumn.itemHeight * (-selectedIndex)) + centerOffset;

            float delta = selectedTop - this.offset;
            // Takes the shorter way around: in a 1000 px cycle a delta of 700 becomes -300.
            if (delta > cycleHeight / 2) {
                delta -= cycleHeight;
            }
            if (delta < -cycleHeight / 2) {
                delta += cycleHeight;
            }
            if ((delta > 1 || delta < -1)) {
                // While running, a forward snap moves a fixed fifteenth of the first delta per
                // frame instead of 60%.
                if (Settings.running && (delta > snapOffset)) {
                    if (snapOffset == 0) {
                        snapOffset = delta / 15f;
                    }
                    scrollBy(snapOffset);
                }
                else {
                    scrollBy(delta * 0.6F);
                }
                return true;
            } 
                this.snapOffset = 0f;
                scrollBy(selectedTop - this.offset);
                this.velocity = 0f;
                return false;
            
        } 
            if (selectedIndex > 0) {
                Settings.calculateTime(false);
            }

            this.velocity = 0f;
            return false;
        
    }

     /**
      * Sizes come from itemHeight as it stands at the time of the call.
      */
     public static void initPaint() {
	     paint = new Paint();
	     paint.setColor(Color.MAGENTA);
	     paint.setTextSize(itemHeight / 5f);
	     labelSize = itemHeight / 4;
     }
 }
