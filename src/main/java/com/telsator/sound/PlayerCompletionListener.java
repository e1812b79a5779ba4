/*
 * Adapts MediaPlayer's completion event for SoundPlayer: under the SoundPlayer.class lock it
 * records the finishing player, marks the shared state PLAYBACK_COMPLETE and calls any registered
 * CompletionCallback while still holding that lock.
 */
package com.telsator.sound;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    final SoundPlayer owner;
    PlayerCompletionListener(SoundPlayer player) {
        this.owner = player;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        synchronized (SoundPlayer.class) {
            owner.player = player;
            SoundPlayer.state = PlayerState.PLAYBACK_COMPLETE;
            if (this.owner.completionCallback != null) {
                this.owner.completionCallback.notifyCompletion(this.owner);
            }
        }
    }
}
