/*
 * Releases the owner's player on the sound handler; stopPlayback posts this task. A player in
 * PREPARED is stopped first. A failed stop is logged only in debug, while a failed release is
 * always logged, with the sound route and file type as keys.
 */
package com.telsator.countdown;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.PlayerState;

final class PlayerReleaseTask implements Runnable {

     final AlarmSoundPlayer owner;

     PlayerReleaseTask(AlarmSoundPlayer soundPlayer) {
          owner = soundPlayer;
     }
     @Override
     public final void run() {
          if (owner.mediaPlayer != null) {
               if (owner.mediaPlayer.getState() == PlayerState.PREPARED) {
                    try {
                         owner.mediaPlayer.stop();
                    } catch (Exception e) {
                         if (Settings.debug) {
                              ErrorReporter.log("sound_err st2 -- wtf not suppose to reach here");
                              ErrorReporter.setKey("sound_impl", Settings.soundImpl);
                              ErrorReporter.setKey("sound_type", Settings.soundFileType);
                              ErrorReporter.logException(e);
                         }
                    }
               }
               try {
                    owner.mediaPlayer.release();
               } catch (Exception e) {
                    ErrorReporter.log("sound_err st1");
                    ErrorReporter.setKey("sound_impl", Settings.soundImpl);
                    ErrorReporter.setKey("sound_type", Settings.soundFileType);
                    ErrorReporter.logException(e);
               }
               // Cleared even when release threw, so the next play builds a new player and no
               // later task uses this one.
               owner.mediaPlayer = null;
          }
     }

}
