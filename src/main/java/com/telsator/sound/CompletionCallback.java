/*
 * Receives the player once its media finishes playing, via PlayerCompletionListener.
 */
package com.telsator.sound;

public interface CompletionCallback {
    public void notifyCompletion(SoundPlayer player);
}
