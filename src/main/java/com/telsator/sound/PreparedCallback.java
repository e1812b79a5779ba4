/*
 * Receives the player after asynchronous preparation completes, via PlayerPreparedListener.
 */
package com.telsator.sound;

public interface PreparedCallback {
    public void notifyPrepared(SoundPlayer player);
}
