/*
 * Touch handler for the sound-problem indicator. A touch shows a long toast explaining the
 * SoundStatus it was created with, then asks the fragment to hide the indicator.
 */
package com.telsator.countdown;

import android.view.MotionEvent;
import android.view.View;

import com.telsator.sound.StringResources;

final class SoundProblemTouchListener implements View.OnTouchListener {
    final MainHandler handler;
    private final SoundStatus soundState;
    private final CountdownFragment controller;

    SoundProblemTouchListener(MainHandler handler, SoundStatus soundState, CountdownFragment controller) {
        this.handler = handler;
        this.soundState = soundState;
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        String text = null;
        switch (soundState) {
            case SOUND_FAILED_LOAD:
                text = StringResources.getCachedString(R.string.failed_preparing_alarm);
                break;
            case SOUND_LOW_VOL:
                text = StringResources.getCachedString(R.string.low_volume);
                break;
            case SOUND_SILENT_RT:
                text = StringResources.getCachedString(R.string.silent_mode);
                break;
            // Any other status leaves text null, and that null is passed to showToast.
            default:
                break;
        }
        CountdownManager.getInstance().showToast(text, 1);
        controller.hideSoundProblem();
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
