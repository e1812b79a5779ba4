/*
 * Plays a one-second negative-acknowledge tone on the notification stream at volume 70 of 100;
 * playErrorTone posts this task. The owner's ToneGenerator is created on first use and rebuilt
 * when toneNeedsReset is set, with the old one released first. The flag is cleared after a tone
 * starts, and any failure is logged with the current sound route and file type.
 */
package com.telsator.countdown;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.crash.reporting.ErrorReporter;

final class ErrorToneTask implements Runnable {
     final AlarmSoundPlayer owner;

     ErrorToneTask(AlarmSoundPlayer soundPlayer) {
          owner = soundPlayer;
     }
     @Override
     public final void run() {
          try {
               if (Settings.debug) {
                    ErrorReporter.log("in error player");
               }

               if (owner.toneGenerator == null || owner.toneNeedsReset) {
                    if (owner.toneGenerator != null) {
                         owner.toneGenerator.release();
                    }
                    owner.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
               }

               owner.toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 1000);
               owner.toneNeedsReset = false;
          } catch (Exception setEx) {
               ErrorReporter.setKey("sound_impl", Settings.soundImpl);
               ErrorReporter.setKey("sound_type", Settings.soundFileType);
               ErrorReporter.logException(setEx);
          }
     }

}
