/*
 * Runnable that makes the WheelAnimator's view redraw by invalidating it.
 */
package com.telsator.countdown;

final class InvalidateTask implements Runnable {
    final WheelAnimator owner;

    InvalidateTask(WheelAnimator wheelAnimator) {
        this.owner = wheelAnimator;
    }


    @Override
    public final void run() {
        owner.view.invalidate();
    }
}
