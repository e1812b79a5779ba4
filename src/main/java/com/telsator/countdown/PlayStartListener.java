/*
 * Starts playback once the player is prepared, whether called from the player's prepared callback
 * or directly after a synchronous prepare. Before starting it may derive the loop pause, and it
 * registers a PlayCompletionListener so the sound can loop. If start fails, route 0 switches to
 * route 1 and retries through restoreSound; any other route plays an error tone. After a success
 * that followed a failure, the current route and file type are saved.
 */
package com.telsator.countdown;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.PreparedCallback;
import com.telsator.sound.SoundPlayer;

final class PlayStartListener implements PreparedCallback {

    @Override
    public final void notifyPrepared(SoundPlayer mp) {

        // Computed only for looping alarms with a vibration pattern, and only once until
        // loadDefaultSounds resets it to 0.
        if (TimerState.loopAlarm && AlarmSoundPlayer.loopDelay == 0 && TimerState.vibrationType >= 0) {
            int duration = mp.getDuration();
            // Pause equals four pattern lengths, minus the sound's overrun into its last pattern,
            // minus 50 ms. With a 1000 ms pattern, a 2500 ms sound gives 4000 - 500 - 50 = 3450,
            // and an 800 ms sound gives 4000 - 800 - 50 = 3150.
            if (duration > TimerState.patternDurations[TimerState.vibrationType]) {
                AlarmSoundPlayer.loopDelay = TimerState.patternDurations[TimerState.vibrationType] * 4L - duration % TimerState.patternDurations[TimerState.vibrationType] - 50L;
            } else {
                AlarmSoundPlayer.loopDelay = TimerState.patternDurations[TimerState.vibrationType] * 4L - duration - 50L;
            }
            // A result of zero or less falls back to one pattern length.
            if (AlarmSoundPlayer.loopDelay <= 0) {
                AlarmSoundPlayer.loopDelay = TimerState.patternDurations[TimerState.vibrationType];
            }
        }
        // Registered before start so that completion goes to PlayCompletionListener, which
        // releases the player and loops.
        mp.setCompletionCallback(new PlayCompletionListener(this));
        boolean playback = mp.start();
        if (playback) {
            if (Settings.debug) {
                ErrorReporter.log("played");
                AlarmSoundPlayer.debugStatus = "played ok";
            }
            if(AlarmSoundPlayer.soundFailed) {
                //playback worked after a failure: store the current options
                CountdownManager.getInstance().putIntPref(SoundOption.sound_impl, Settings.soundImpl);
                CountdownManager.getInstance().putIntPref(SoundOption.sound_file_type, Settings.soundFileType);
            }
        } else {
            if (Settings.debug) {
                ErrorReporter.log("play failed!");
            }
            // The async route gets one switch to the sync route, retried through restoreSound;
            // other routes end with the error tone.
            if (Settings.soundImpl == 0) {
                Settings.soundImpl = 1;
                if (Settings.debug) {
                    ErrorReporter.log("..moving from async to sync");
                }
                AlarmSoundPlayer.getInstance().restoreSound();
            } else {
                if (Settings.debug) {
                    ErrorReporter.log("can't start playing. played err tone 1");
                    AlarmSoundPlayer.debugStatus = "played err tone 1";
                }
                AlarmSoundPlayer.instance.playErrorTone();
            }
        }

        if (Settings.debug && AlarmSoundPlayer.soundFailed) {
            AlarmSoundPlayer.reportSdError(AlarmSoundPlayer.debugStatus);
            AlarmSoundPlayer.soundFailed = false;
        }
    }

}
