/*
 * Keeps a silent alarm vibrating. Every ten seconds, while the alarm is neither stopped nor muted
 * and vibration stays on, it reposts itself and restarts the vibration pattern. The callback
 * removal in stopPlayback ends the chain.
 */
package com.telsator.countdown;

import com.telsator.sound.SoundHandler;

final class VibrationRepeatTask implements Runnable {
     final AlarmSoundPlayer owner;

     VibrationRepeatTask(AlarmSoundPlayer soundPlayer) {
          owner = soundPlayer;
     }
     @Override
     public final void run() {
          if (!TimerState.stopped && !AlarmSoundPlayer.muted) {
               if (TimerState.vibrationEnabled) {
                    SoundHandler.postDelayed(this, 10000L);
                    if (TimerState.vibrationEnabled && AlarmSoundPlayer.vibrator != null) {
                         AlarmSoundPlayer.vibrator.vibrate(TimerState.vibrationPatterns[TimerState.vibrationType], TimerState.loopAlarm ? 0 : -1);
                    }
               }
          }
     }

}
