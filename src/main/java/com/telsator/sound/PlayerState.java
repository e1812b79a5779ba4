/*
 * Lifecycle states SoundPlayer tracks to decide which MediaPlayer calls to attempt.
 */
package com.telsator.sound;

public enum PlayerState {
    IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETE, PAUSED, ENDED
}
