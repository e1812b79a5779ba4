package com.telsator.sound;

import android.media.MediaPlayer;

/**
 * Local implementation of onPrepared.
 * Decorator for sending the player onPreparedCallback forward.
 * Stores the player and sets its state to Prepared.
 */
final class PlayerPreparedListener implements android.media.MediaPlayer.OnPreparedListener {

    final SoundPlayer owner;
    PlayerPreparedListener(SoundPlayer player) {
        this.owner = player;
    }
    @Override
    public final void onPrepared(MediaPlayer player) {
        synchronized (SoundPlayer.class) {
            // Keeps the reference on the player that reported, then moves the state to PREPARED
            // before telling the callback.
            owner.player = player;
            SoundPlayer.state = PlayerState.PREPARED;
            if (this.owner.preparedCallback != null) {
                this.owner.preparedCallback.notifyPrepared(this.owner);
            }
        }
    }
}
