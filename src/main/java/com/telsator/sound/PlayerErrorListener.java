/*
 * Handles MediaPlayer errors by marking the shared state ERROR, logging in debug mode and
 * resetting the singleton SoundPlayer back to IDLE.
 */
package com.telsator.sound;

import android.media.MediaPlayer;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.Settings;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    final SoundPlayer owner;
    PlayerErrorListener(SoundPlayer player) {
        this.owner = player;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (SoundPlayer.class) {
            SoundPlayer.state = PlayerState.ERROR;
            if (Settings.debug) {
                ErrorReporter.log("snd onError");
            }
            SoundPlayer.instance.reset();
            // Returning false reports the error as unhandled, so MediaPlayer then calls any
            // completion listener that is set.
            return false;
        }
    }
}
