/*
 * Animates the wheel view and turns touches into wheel scrolling. run is posted to the view's
 * animation queue and posts itself again each frame. With the timer stopped it advances flung or
 * settling columns until they rest, then pauses; with it running it sets each digit column from
 * the time left. onTouch restarts a paused loop, finds the column under the finger, drags it,
 * flings it on release and steps it on a tap. The columns are read by index from
 * Settings.timeUnits.
 */
package com.telsator.countdown;

import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

final class WheelAnimator extends Thread implements View.OnTouchListener {
    public static boolean isActive    = false;

    long                  frameOffset;
    int                   centerIndex;
    long                  elapsedMs   = 0;

    /** True while the animation loop should continue running. */
    private boolean       animating   = true;
    private long          frameIntervalMs = 1000;

    int                   moveCount = 0;
    long                  lastTouchTime = 0;
    float                 lastY = -1;
    long                  lastEventTime = -1;
    final View             view;
    float                 downY = -1;
    WheelColumn             activeColumn = null;
    VelocityTracker       velocityTracker = null;

    private boolean       touching    = false;
    private boolean       touchedRecently = true;

    int                   lastMoveCount = -1;
    int                   tickCount = 0;
    Runnable              invalidateTask = new InvalidateTask(this);
    long                  remainingMs = 0;
    /**
     * Eight digit slots filled by CountdownManager.splitTimeDigits: start digits for the current
     * second, end digits for the next.
     */
    int                   startIndices[] = new int[8];
    int                   endIndices[]   = new int[8];
    long                  nextAnimationTime = 0;
    int                   lastConfigHash    = 0;
    long                  lastUpdateTime    = 0;
    /**
     * Time left at the last wearable check; Long.MAX_VALUE forces a check on the next running
     * frame.
     */
    long                  lastRemaining     = Long.MAX_VALUE;


    WheelAnimator(View view) {
        this.view = view;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        Settings.redrawWheels = true;
    }

    public static void requestRedraw() {
        Settings.redrawWheels = true;
    }

    @Override
    public final boolean onTouch (View v, MotionEvent event) {
        if (!animating)
            resumeAnimation();

        // The wheels cannot be turned while the timer runs: lifting the finger only sends message
        // 2, and returning false passes the event on.
        if (Settings.running) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CountdownManager.getInstance().sendMessageIfActive(2);
            }
            return false;
        }
        touching = true;
        Settings.redrawWheels = true;
        touchedRecently = true;
        float x = event.getX();
        float y = event.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            moveCount = 0;
            velocityTracker.clear();
            // Looks for the touched column from right to left, skipping the leftmost columns that
            // textSizeLevel hides. At level 2 the lower bound is index 0; at level 0
            // it is index 2.
            for (int idx = (Settings.timeUnits.length-1); idx>=(2-Settings.textSizeLevel); idx--) {
                WheelColumn col = Settings.timeUnits[idx];
                if (x >= col.originX+Settings.wheelsLeft && x <= (col.originX+WheelColumn.itemWidth+Settings.wheelsLeft)) {
                    this.activeColumn = Settings.timeUnits[idx];
                    break;
                }
            }
            if (activeColumn != null) {
                activeColumn.fling(0);
                downY = y;
                lastY = y;
            }
            velocityTracker.addMovement(event);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (activeColumn == null)
                return true;
            if (moveCount == 0 && Settings.mute) {
                if (Settings.countUp) {
                    CountdownManager.getInstance().sendMessageIfActive(0);
                }
                else if (Settings.running) {
                    CountdownManager.getInstance().sendMessageIfActive(2);
                }
                else {
                    CountdownManager.getInstance().sendMessageIfActive(1);
                }
            }
            touching = false;
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1); // in pixels per ms
            float velocity = velocityTracker.getYVelocity();
            // A zero velocity becomes a tiny one because advance() snaps a column to its selected
            // item only while its velocity is non-zero.
            if (velocity == 0)
                velocity = 0.001F;
            activeColumn.fling(velocity);
            // A tap without movement steps the wheel: with viewHeight 300 and itemHeight 100, a
            // tap at y 0 to 100 selects the previous item and one at y 200 to 300 the next.
            if (moveCount == 0 && velocity < 0.01) {
                if (y > 0 && y < ((WheelColumn.viewHeight - WheelColumn.itemHeight) / 2)) {
                    activeColumn.selectIndex((activeColumn.selectedIndex - 1) % activeColumn.itemCount);
                }
                else if (y < WheelColumn.viewHeight && y > ((WheelColumn.viewHeight + WheelColumn.itemHeight) / 2)) {
                    activeColumn.selectIndex((activeColumn.selectedIndex + 1) % activeColumn.itemCount);
                }
            }
            moveCount = 0;
            // The tracker is recycled on every lift and obtained again at the next touch.
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            activeColumn = null;
            break;
        case MotionEvent.ACTION_MOVE:
            moveCount++;
            velocityTracker.addMovement(event);
            if (activeColumn != null) {
                // The column follows the finger by the change since the last event, so a 12 px
                // move down adds 12 to its offset.
                if (lastY != y)
                    activeColumn.scrollBy(y - lastY);
                lastY = y;
            }
            break;
        }
        return true;
    }


    @Override
    public final void run() {
        if (!animating)
            return;
        if (tickCount++ > 120)
            tickCount = 0;

        if (!Settings.running) {
            if (moveCount != lastMoveCount) {
                lastMoveCount = moveCount;
                moveCount++;
            }

            if (Settings.redrawWheels) {
                // Redrawing goes on while a finger is down or has just lifted, and while any
                // column's advance() reports motion.
                Settings.redrawWheels = touching || touchedRecently;

                WheelColumn columns[] = Settings.timeUnits;
                for (WheelColumn col : columns) {
                    if (col.advance())
                        Settings.redrawWheels = true;
                }
                if (!Settings.redrawWheels && !Settings.running) {
                    // Sent once the wheels settle; the next frame then takes the pause branch, and
                    // the loop stays stopped until a touch resumes it.
                    CountdownManager.postMessage(0, "default");
                }
                touchedRecently = false;
            }
            else
                pause();
        }
        else { // running
            remainingMs = (TimerState.dueTime - System.currentTimeMillis());

            if (remainingMs < 0) {
                Settings.running = false;
                remainingMs = 0;
            }
            else if (lastRemaining - remainingMs > frameIntervalMs) {
                // Runs at most once per frameIntervalMs of countdown progress.
                if (Settings.connectWearables && !Settings.isWearableNodePresent())
                    CountdownManager.postMessage(2, null);
                lastRemaining = remainingMs;
            }
            // elapsedMs is remainingMs plus 600: with 12250 ms left it is 12850, frameOffset is
            // 250, start digits come from 12850 and end digits from 13850.
            elapsedMs = remainingMs - 400 + 1000;

            // The finally block leaves moveCount one above lastMoveCount, so this block runs on
            // every frame.
            if (moveCount != lastMoveCount) {
                try {
                    frameOffset = (elapsedMs + 400) % 1000;
                    CountdownManager.splitTimeDigits(startIndices, elapsedMs);
                    CountdownManager.splitTimeDigits(endIndices, remainingMs - 400 + 2000);
                    // Column i takes digit slot i+1. When column 5 needs no transition, its frame
                    // delay is frameOffset minus 400: at frameOffset 900 the next run comes 484 ms
                    // later.
                    if (Settings.timeUnits[5].snapTo(startIndices[6], endIndices[6], frameOffset)) {
                        this.nextAnimationTime = (frameOffset - 400);
                    }
                    this.centerIndex = Settings.timeUnits[5].currentIndex;

                    Settings.timeUnits[4].snapTo(startIndices[5], endIndices[5], frameOffset);
                    Settings.timeUnits[3].snapTo(startIndices[4], endIndices[4], frameOffset);
                    Settings.timeUnits[2].snapTo(startIndices[3], endIndices[3], frameOffset);
                    // Columns 1 and 0 update only where textSizeLevel shows them: level 0 skips
                    // both, level 1 skips column 0.
                    if (Settings.textSizeLevel != 0) {
                        Settings.timeUnits[1].snapTo(startIndices[2], endIndices[2], frameOffset);
                        if (Settings.textSizeLevel != 1) {
                            Settings.timeUnits[0].snapTo(startIndices[1], endIndices[1], frameOffset);
                        }
                    }
                }
                finally {
                    lastMoveCount = moveCount;
                    moveCount++;
                }
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            view.postInvalidateOnAnimation();
        }
        else {
            view.postInvalidate();
        }
        // Clearing pending runs first leaves a single queued run of this object after this frame.
        view.removeCallbacks(this);
        if (nextAnimationTime > 32) {
            view.postOnAnimationDelayed(this, nextAnimationTime-16);
            nextAnimationTime = 0;
        }
        else {
            view.postOnAnimation(this);
        }
    }

    /**
     * Sets the wearable check period as total time divided by Settings.refreshRate, at least 1000
     * ms, with rate 0 treated as 1000: a 3600000 ms timer at rate 100 gives 36000 ms.
     */
    public final void updateFrameInterval() {
        lastRemaining = Long.MAX_VALUE;
        int refreshRate = Settings.refreshRate;
        if (refreshRate == 0)
            refreshRate = 1000;

        frameIntervalMs = TimerState.totalTime / refreshRate;
        if (frameIntervalMs < 1000)
            frameIntervalMs = 1000;
    }

    /** Resumes animation processing on the animator view. */
    public final void resumeAnimation() {
        animating = true;
        view.postOnAnimation(this);
    }

    /** Pauses animation processing on the animator view. */
    public final void pause() {
        // run() returns at once while this is false; onTouch calls resumeAnimation to restart the
        // loop.
        animating = false;
        view.removeCallbacks(this);
        invalidateTask = null;
    }
}
