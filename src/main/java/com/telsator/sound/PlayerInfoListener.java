/*
 * Receives MediaPlayer info events for SoundPlayer and reports every one as unhandled by returning
 * false.
 */
package com.telsator.sound;

import android.media.MediaPlayer;

final class PlayerInfoListener implements MediaPlayer.OnInfoListener {

    final SoundPlayer owner;
    PlayerInfoListener(SoundPlayer player) {
        this.owner = player;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        SoundPlayer.isEnabled();
        return false;
    }
}
